/*
 * Launches the application: it sets up logging and preferences, then either builds the
 * terms-of-use dialog or starts the web server and status window.
 */
package Bamboo;

import Common.CLog;
import Common.CPrefs;

public class Bamboo_2 {
	public static boolean serverRunning = false;
	public static WebServer ws;
	public static StatusWindow sw;
	public static TOUDialog tou;
	
	public static void main(String args[]) throws Exception {
		
		CLog.setLogFolder(Config.DEFAULT_LOG_FOLDER);
		CPrefs.startPref(Config.PREF_LOC);
		// Only a stored terms-of-use value equal to the current version, ignoring case, skips the
		// dialog and goes straight to start().
		if (!CPrefs.getStringPref(Config.PREF_TERMSOFUSE).equalsIgnoreCase(Config.VERSION)) {
			tou = new TOUDialog();
		}
		else {
			start();
		}
		
	}
	
	protected static void start() {
		//Start web server
		ws = new WebServer();
		
		//sets up the main window
		sw = new StatusWindow();
	}

}
