package Common;

import Bamboo.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The site's views and icons, kept in the resources under site/, and the file types it serves.
 */
public class CSource {

    // Null when there is no such resource.
    public static InputStream getSiteResource(String name) {
        return CSource.class.getResourceAsStream("/site/" + name);
    }

    public static String getSiteSource(String name) {
        try (InputStream in = getSiteResource(name)) {
            return CFile.convertStreamToString(in);
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
            return "";
        }
    }

    public static String getFooter() {
        return getSiteSource(Config.HTML_FOOTER);
    }

    // "sub/a.jpg" gives "a.jpg".
    public static String getFilename(String path) {
        return new File(path).getName();
    }

    public static String getContentType(String path) {
        String contentType = URLConnection.guessContentTypeFromName(path);
        return (contentType == null) ? "application/octet-stream" : contentType;
    }

    public static boolean isImage(String path) {
        return getContentType(path).startsWith("image");
    }

    public static boolean isVideo(String path) {
        return getContentType(path).startsWith("video");
    }

    // A photo or video file; a folder is not valid.
    public static boolean validMediaFile(String path) {
        return new File(path).isFile() && (isImage(path) || isVideo(path));
    }
}
