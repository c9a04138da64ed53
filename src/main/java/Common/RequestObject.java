/*
 * Carries a URL into CNetwork's request methods and brings the status code and body back out.
 */
package Common;

public class RequestObject {
    public String url;
    public int statusCode;
    public String response;
}
