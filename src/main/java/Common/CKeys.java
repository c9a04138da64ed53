/*
 * Derives an identifier for this machine from its network hardware, falling back to the host name.
 */
package Common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class CKeys {

    /**
     * The hardware address of this machine's first network card, or its name when it has none.
     */
    public static String getSerialNumber() {
        try {
            // Interfaces are checked in the order the platform lists them; the first non-loopback
            // one with a hardware address is used.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length > 0) {
                    String sn = "";
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits with no separators, so
                        // 00:1A:2B:3C:4D:5E gives 001A2B3C4D5E.
                        sn += String.format("%02X", b);
                    }
                    return sn;
                }
            }
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
            return "";
        }
    }
}
