package Site;

import Bamboo.Config;

import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Builds the status page by filling placeholders in status.html.
 */
public class Status {

    /**
     * clientip, appversion, serverport and serverip are replaced in status.html before it is
     * appended to the header.
     */
    public static void go(Request request, Response response) {

        String data = null;

        // Start with the header file.
        data = CSource.getSiteSource("header.html");

        // Add the rest of the html.
        String status = CSource.getSiteSource("status.html");

        // Add the client ip address.
        status = SiteWorker.replaceContent("clientip", request.getClientAddress().getAddress().getHostAddress(), status);

        // Add the server info.
        status = SiteWorker.replaceContent("appversion", Config.VERSION, status);
        // The port setting is inserted exactly as stored.
        status = SiteWorker.replaceContent("serverport", CPrefs.getStringPref("serverport"), status);
        status = SiteWorker.replaceContent("serverip", CNetwork.getIPAddress(), status);

        // Add this to the site html.
        data += status;

        // Add the footer.
        data += CSource.getFooter();

        // Send the html back to the client.
        CNetwork.send(response, data, 200);
    }
}
