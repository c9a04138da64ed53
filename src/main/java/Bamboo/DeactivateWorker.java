/*
 * Asks the server, off the Swing event thread, to delete the key for this machine's serial number,
 * then stores the license state from the XML reply in preferences. When the work ends, done()
 * refreshes the status window and about dialog and shows the message in dspstatus.
 */
package Bamboo;

import Common.CKeys;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CXml;
import Common.RequestObject;

import javax.swing.SwingWorker;

public class DeactivateWorker extends SwingWorker <Void, Void> {
	/**
	 * Written by doInBackground and read by done(); it stays empty when the reply status is not
	 * 200.
	 */
	String dspstatus = "";

	/**
	 * SwingWorker runs this on the event thread after doInBackground returns, so updating the
	 * dialogs here is allowed.
	 */
	protected void done() {
		CLog.log("Finished getting key...");
		StatusWindow.updateKey();
		AboutDialog.setStatus();
		AboutDialog.updateStatus(dspstatus);
	}

	@Override
	protected Void doInBackground() throws Exception {
		CLog.passiveLog("Starting background thread to dactivate key");
		String sn = CKeys.getSerialNumber();
		RequestObject sro = new RequestObject();
		sro.url = Config.DELETE_KEY_URL + sn;
		RequestObject rro = CNetwork.sendGetRequest(sro);
		int statusCode = rro.statusCode;
		String response = rro.response;
		
		// Any other status leaves the stored license preferences and the message unchanged.
		if (statusCode == 200) {
			//Get the XML response and extract relevant data
			String termination = CXml.parseXMLString(response, "termination", 0);
			// A termination flag of "true" means the key is gone, so the license falls back to
			// demo values. Otherwise the server still reports the key, so its details are saved as
			// valid and the deactivation is reported as failed.
			if (termination.equalsIgnoreCase("true")) {
				invalidKey();
				dspstatus = "Key Deactivated";
			}
			else {
				String licenseCode = CXml.parseXMLString(response, "kserno", 0);
				String expires = CXml.parseXMLString(response, "dspexp", 0);
				String expiresTime = CXml.parseXMLString(response, "exptime", 0);
				CLog.log("License Code: " + licenseCode);
				CLog.log("Expires: " + expires);
				CLog.log("Expire Time: " + expiresTime);
				validKey(licenseCode, expires, expiresTime);
				dspstatus = "Error deactivating key.  Please try again.";
			}
		}
		return null;
	}
	
	/**
	 * Demo state: the expiry display also reads "Demo", and the expiry time is the string "0".
	 */
	private static void invalidKey() {
		CPrefs.setStringPref(Config.PREF_LICENSEVALID, "false");
		CPrefs.setStringPref(Config.PREF_LICENSECODE, "Demo");
		CPrefs.setStringPref(Config.PREF_LICENSEEXPIRES, "Demo");
		CPrefs.setStringPref(Config.PREF_LICENSEEXPIRESTIME, "0");
	}
	
	private static void validKey(String code, String expires, String expiresTime) {
		CPrefs.setStringPref(Config.PREF_LICENSEVALID, "true");
		CPrefs.setStringPref(Config.PREF_LICENSECODE, code);
		CPrefs.setStringPref(Config.PREF_LICENSEEXPIRES, expires);
		CPrefs.setStringPref(Config.PREF_LICENSEEXPIRESTIME, expiresTime);
	}

}
