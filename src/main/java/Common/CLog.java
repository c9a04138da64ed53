/*
 * Writes timestamped messages to a daily file named yyyy-MM-dd.log under logFolder, which
 * setLogFolder can change. log also prints to standard output, while passiveLog and logStackTrace
 * write only to the file. passiveLog is synchronized so that lines from different threads are
 * appended one at a time.
 */
package Common;

import Bamboo.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the program's log: one file per day in the log folder, and the console for log().
 */
public class CLog {

    /**
     * The file name is appended to this with no separator, so the folder must end with a path
     * separator.
     */
    private static String logFolder = Config.DEFAULT_LOG_FOLDER;

    public static void setLogFolder(String folder) {
        logFolder = folder;
    }

    public static void log(String message) {
        System.out.println(message);
        passiveLog(message);
    }

    // Log file only.
    public static synchronized void passiveLog(String message) {
        // The day is worked out for each message, so logging after midnight goes into the next
        // day's file.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        CFile.writeToFile(logTime() + " " + message + "\r\n", logFolder + day + ".log");
    }

    public static void logStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        passiveLog(sw.toString());
    }

    public static String logTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
