package Common;

import Bamboo.Config;

import java.util.prefs.Preferences;

/**
 * The settings, kept in the Java preferences node given to startPref.
 */
public class CPrefs {

    private static Preferences prefs;

    public static void startPref(String path) {
        prefs = Preferences.userRoot().node(path);
    }

    // An unset key gives Config.PREF_NOTSET.
    public static String getStringPref(String key) {
        return prefs.get(key, Config.PREF_NOTSET);
    }

    public static void setStringPref(String key, String value) {
        prefs.put(key, value);
    }

    public static boolean getBooleanPref(String key) {
        return getStringPref(key).equalsIgnoreCase("true");
    }
}
