/*
 * Runs an endless upload loop on a background thread that drains pending registration data from
 * the local database. Each pass posts one registration email as XML to the email queue, records
 * the outcome, then posts one pending user-data record to the user-data URL. The loop pauses five
 * seconds after any failed upload or when no user data is waiting.
 */
package Bamboo;

import Common.CDatabase;
import Common.CLog;
import Common.CNetwork;
import Common.CXml;
import Common.RequestObject;
import Common.TEPReg;
import Common.TEPUploadString;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

public class RegistrationWorker extends SwingWorker <Void, Void> {
	/**
	 * Loop flag, checked before each pass; the loop ends once it is false.
	 */
	private static boolean keepgoing = true;

	protected void done() {
	}

	@Override
	protected Void doInBackground() throws Exception {
		CLog.passiveLog("Starting background thread to upload registrations");
		while (keepgoing) {
			try {	
				TEPReg reg = CDatabase.getEmailToUpload();
				// An email of two characters or fewer is not sent.
				if (reg.email != null && reg.email.length() > 2) {
					String uploaddata = CXml.generateRegistrationXml(reg);
					TEPUploadString us = new TEPUploadString();
					CLog.passiveLog("Reg Data to Upload: " + uploaddata);
					us.data = uploaddata;
					// The XML travels as one upload entry with field "datafile" and filename
					// "data.xml".
					us.field = "datafile";
					us.filename = "data.xml";
					List<TEPUploadString> lst = new ArrayList<TEPUploadString>();
					lst.add(us);
					RequestObject sro = new RequestObject();
					sro.url = Config.EMAILQUEUE_URL;
					RequestObject rro = CNetwork.sendPostRequest(sro, lst);
					int statusCode = rro.statusCode;
					String response = rro.response;
					// On failure the email is marked not uploaded, and continue restarts the loop,
					// so the user-data step is skipped for this pass.
					if (statusCode != 200) {
						CLog.log("Error Uploading Registration Email.  Status: " + statusCode + "; Response: " + response);
						CDatabase.updateEmailUploaded(reg.regid, false);
						Thread.sleep(5000);
						continue;
					}
					else {
						CLog.passiveLog("Email Upload Status: " + statusCode + "; Response: " + response);
					}
				}
				// Reached after a successful send, and also when the email was missing or too
				// short, so such a record is marked uploaded without being sent.
				CDatabase.updateEmailUploaded(reg.regid, true);
				reg = CDatabase.getUserDataToUpload();
				if (reg != null && reg.code != null) {
					String uploaddata = CXml.generateUserDataXml(reg);
					TEPUploadString us = new TEPUploadString();
					CLog.passiveLog("Reg Data to Upload: " + uploaddata);
					us.data = uploaddata;
					us.field = "datafile";
					us.filename = "data.xml";
					List<TEPUploadString> lst = new ArrayList<TEPUploadString>();
					lst.add(us);
					RequestObject sro = new RequestObject();
					sro.url = Config.USERDATA_URL;
					RequestObject rro = CNetwork.sendPostRequest(sro, lst);
					int statusCode = rro.statusCode;
					String response = rro.response;
					// On success the loop continues without sleeping, so waiting user data is sent
					// back to back.
					if (statusCode == 200) {
						CLog.passiveLog("UserData Upload Status: " + statusCode + "; Response: " + response);
						CDatabase.updateUserDataUploaded(reg.regid, true);
						continue;
					}
					else {
						CLog.log("Error Uploading UserData.  Status: " + statusCode + "; Response: " + response);
						CDatabase.updateUserDataUploaded(reg.regid, false);
						Thread.sleep(5000);
						continue;
					}
				}

				// Reached only when no user data is pending.
				Thread.sleep(5000);
			}
			catch (Exception e) {
				CLog.log("Error: " + e.toString());
				CLog.logStackTrace(e);
			}
		}

		CLog.passiveLog("Background thread for upload registrations finished");
		return null;
	}

}
