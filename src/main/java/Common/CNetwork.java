/*
 * Helpers for both sides of HTTP. For incoming requests it reads path segments, query values and
 * headers from the Simple framework request and writes responses. For outgoing calls it sends GET
 * or multipart POST requests to remote servers through HttpURLConnection. Every response write
 * goes through sendStream, which sets the code and content type, copies the stream and closes
 * both. An outgoing call fills the caller's RequestObject with the status and body and returns
 * that same object, so callers read the outcome from it whether the call succeeded or failed.
 */
package Common;

import Bamboo.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * The web server's side of a request, and the requests this program sends to the outside servers.
 */
public class CNetwork {

    // Read from the kiosk's requests; on a scan page it carries the URL to open with the scanned code.
    public final static String SCAN_HEADER = "PhotoTouch-Scan";

    // "/search/scan" gives "scan", "/search/" gives "".
    public static String getAction(Path path) {
        // Segment 0 is the page name that WebServer switches on; segment 1 is the action within
        // that page.
        String[] segments = path.getSegments();
        return (segments.length > 1) ? segments[1] : "";
    }

    public static String getQuery(String name, Request request) {
        return request.getQuery().get(name);
    }

    public static String getHeader(Request request, String name) {
        return request.getValue(name);
    }

    public static void send(Response response, String data, int status) {
        // Text always goes out as UTF-8 HTML, including WebServer's plain "OK" replies and its
        // cart XML.
        sendStream(response, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), "text/html; charset=UTF-8", status);
    }

    /**
     * The scanning kiosk scans a code, puts it in place of [code] in returnURL and opens that URL.
     */
    public static void sendScan(Response response, String data, String returnURL, String contentType, int status) {
        response.setValue(SCAN_HEADER, returnURL);
        sendStream(response, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), contentType + "; charset=UTF-8", status);
    }

    public static void sendStream(Response response, InputStream in, String contentType, int status) {
        try {
            // The code and content type are set before anything is written, since the headers go
            // out ahead of the body.
            response.setCode(status);
            response.setContentType(contentType);
            in.transferTo(response.getOutputStream());
            in.close();
            response.close();
        } catch (IOException ex) {
            // A failure here is only logged; the caller is not told.
            CLog.log("Error sending response: " + ex.toString());
        }
    }

    public static String getIPAddress() {
        try {
            // Returns the first non-loopback IPv4 address in the platform's interface order; if
            // there is none, or on error, it falls back to 127.0.0.1.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
        return "127.0.0.1";
    }

    public static String generateCode(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // Each character is drawn independently from the 62 letters and digits, so a length of 24
        // gives 62^24 possible codes.
        Random rand = new Random();
        String code = "";
        for (int i = 0; i < length; i++) {
            code += chars.charAt(rand.nextInt(chars.length()));
        }
        return code;
    }

    public static RequestObject sendGetRequest(RequestObject sro) {
        return sendRequest(sro, null, null);
    }

    // Each upload string goes as a file part of a multipart/form-data POST.
    public static RequestObject sendPostRequest(RequestObject sro, List<TEPUploadString> uploads) {
        // The random 24-character tail makes it unlikely that the boundary also appears inside the
        // uploaded XML, which would end a part early.
        String boundary = "----" + generateCode(24);
        String body = "";
        for (TEPUploadString us : uploads) {
            // For one upload with field reg and filename a.xml, the part is the --boundary line, a
            // Content-Disposition line naming reg and a.xml, the Content-Type line, a blank line,
            // then the data and CRLF; the final --boundary-- line closes the body.
            body += "--" + boundary + "\r\n";
            body += "Content-Disposition: form-data; name=\"" + us.field + "\"; filename=\"" + us.filename + "\"\r\n";
            body += "Content-Type: text/xml; charset=UTF-8\r\n\r\n";
            body += us.data + "\r\n";
        }
        body += "--" + boundary + "--\r\n";
        return sendRequest(sro, "multipart/form-data; boundary=" + boundary, body);
    }

    /**
     * A failed request leaves the status code at 0 and the error in the response.
     */
    private static RequestObject sendRequest(RequestObject sro, String contentType, String body) {
        try {
            // sro.url must be set by the caller; a malformed URL raises a MalformedURLException,
            // an IOException, and ends in the catch below.
            HttpURLConnection con = (HttpURLConnection) new URL(sro.url).openConnection();
            con.setConnectTimeout(Config.HTTP_TIMEOUT);
            con.setReadTimeout(Config.HTTP_READTIMEOUT);
            // Only POSTs pass a body; setDoOutput makes HttpURLConnection send it as a POST, and
            // GETs skip this block.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            sro.statusCode = con.getResponseCode();
            // For codes of 400 and above the body is in the error stream, where getInputStream
            // would throw; the error stream can be null, which gives an empty response.
            InputStream in = (sro.statusCode < 400) ? con.getInputStream() : con.getErrorStream();
            sro.response = (in == null) ? "" : CFile.convertStreamToString(in);
        } catch (IOException ex) {
            // Status 0 marks a failure to connect or read and is distinct from any HTTP status;
            // the exception text takes the place of the body.
            sro.statusCode = 0;
            sro.response = ex.toString();
        }
        return sro;
    }
}
