/*
 * Sends an error page made of the site header, a message, a Home link and the footer, using the
 * given code as the HTTP status.
 */
package Site;

import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorPage {

    public static void go(int code, Request request, Response response) {

        String message = "Sorry, there is no such page.";
        // 444 is the only code with its own message; any other code, such as 404, gets the
        // no-such-page text.
        if (code == 444) {
            message = "Sorry, there is no registration for this code.";
        }

        String data = CSource.getSiteSource("header.html");
        data += "<div class=\"formbox\"><div class=\"formtitle\">" + message + "</div>";
        data += "<a class=\"buttonLight\" href=\"/\">Home</a></div>";
        data += CSource.getFooter();
        CNetwork.send(response, data, code);
    }
}
