package Site;

/**
 * Helpers that the pages share.
 */
public class SiteWorker {

    // Replaces every [key] in content.
    public static String replaceContent(String key, String value, String content) {
        return content.replace("[" + key + "]", value);
    }

    // A script that opens url after ms milliseconds.
    public static String redirect(String url, int ms) {
        return "<script type=\"text/JavaScript\">setTimeout(function() { window.location = '" + url + "'; }, " + ms + ");</script>";
    }
}
