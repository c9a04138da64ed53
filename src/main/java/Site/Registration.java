/*
 * Serves the registration pages, choosing a branch from the lowercased action in the request path
 * and always starting from the regheader.html template. The scan actions hand a page and a return
 * URL to CNetwork.sendScan. The save and saveupdate actions read form parts into a TEPReg, append
 * a CSV row, write to the database, then show a result with a redirect. The other actions fill
 * placeholders in HTML templates using preference flags and registration values. Except for the
 * unknown-code error page, each page gets the shared footer appended before it is sent.
 */
package Site;

import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.TEPReg;

import java.io.File;
import java.sql.SQLException;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Registration{
	
	public static void go(Request req,Response response){
		String data = null;
		String action = CNetwork.getAction(req.getPath());
		String code = CNetwork.getQuery("code", req);
		String scanString = CNetwork.getHeader(req,CNetwork.SCAN_HEADER);
		TEPReg reg = new TEPReg();
		// Scan mode is on only when the scan header is present and equals "yes" in any case; a
		// missing header or any other value gives false.
		boolean scan = (scanString == null)? false : scanString.equalsIgnoreCase("yes");
		
		// A path with no action falls through to the default form, and lowercasing lets "Save" and
		// "save" reach the same case.
		if(action == null){
			action = "default";
		}
		action = action.toLowerCase();
		
		data = CSource.getSiteSource("regheader.html");	
		switch(action){
		case "scan":
			data+="<div>scanning</div><div class=\"finishText\">\n"+
					"     <button class=\"buttonLight\" onclick=\"window.location='/registration'\">Cancel</button>\n"+
					" </div>";
			data+=CSource.getFooter();
			String returnURL = "/registration/?code=[code]";
			CNetwork.sendScan(response, data, returnURL, "text/html", 200);
			break;
			
		case "scanupdate":
			data+="<div>scanning</div><div class=\"finishText\">\n"+
					"     <button class=\"buttonLight\" onclick=\"window.location='/registration/update/'\">Cancel</button>\n"+
					" </div>";
			data+=CSource.getFooter();
			String updateReturnURL = "/registration/updateform/?code=[code]";
			CNetwork.sendScan(response, data, updateReturnURL, "text/html", 200);
			break;
			
		case "save" :
			// Any exception while reading parts or saving is logged and replaced by the error
			// text, so the page is still sent with status 200 and the redirect.
			try{
				reg.code = req.getPart("code").getContent();
				reg.email = req.getPart("email").getContent();
				// The firstname part wins when it is non-empty, otherwise the single name field is
				// used, matching the two name layouts getRegForm can show.
				reg.name = (req.getPart("firstname").getContent().length()>0)? req.getPart("firstname").getContent() : req.getPart("name").getContent();
				reg.lastname = req.getPart("lastname").getContent();
				reg.phone = req.getPart("phone").getContent();
				reg.postalcode = req.getPart("postalcode").getContent();
				// An unchecked checkbox sends no optin part, which gives false here; only a value
				// of "yes", in any case, gives true.
				reg.optin = (req.getPart("optin") != null) ?req.getPart("optin").getContent().equalsIgnoreCase("yes") : false;
				
				// The CSV row is written before the database insert, so if the insert throws, the
				// row already exists while the user sees the error text.
				saveRegistrationToCSV(reg);
				saveRegistrationToDB(reg);
				data+="<div class=\"formbox\">\n"+
				"    <div class=\"formrow\">\n"+
				"        <div class=\"formtitle\">\n"+
				"            You are registered!\n"+
				"        </div>\n"+
				"    </div></div><br>";
			}catch(Exception ex){
				CLog.log(ex.toString());
				CLog.logStackTrace(ex);
				data+="<div class=\"formbox\">\n"+
						"    <div class=\"formrow\">\n"+
						"        <div class=\"formtitle\">\n"+
						"            There was an error saving your registration data.  Please try again.\n"+
						"        </div>\n"+
						"    </div></div><br>";
			
			}
			// Success and failure both redirect back to the blank registration form with a delay
			// of 5000.
			data+=SiteWorker.redirect("/registration", 5000);
			data+=CSource.getFooter();
			CNetwork.send(response, data, 200);
			break;
		
		case "update":
			data+= getScanForm(scan);
			data+=CSource.getFooter();
			CNetwork.send(response, data, 200);
			break;
		
		case "saveupdate" :
			try{
				// Postal code is not read on update, so the CSV row gets whatever value TEPReg
				// holds by default in that column.
				reg.code = req.getPart("code").getContent();
				reg.email = req.getPart("email").getContent();
				reg.name = req.getPart("name").getContent();
				reg.lastname = req.getPart("lastname").getContent();
				reg.phone = req.getPart("phone").getContent();
				reg.optin = (req.getPart("optin") != null) ?req.getPart("optin").getContent().equalsIgnoreCase("yes") : false;
				
				
				saveRegistrationToCSV(reg);
				updateRegistrationToDB(reg);
				data+="<div class=\"formbox\">\n"+
				"    <div class=\"formrow\">\n"+
				"        <div class=\"formtitle\">\n"+
				"            Registration Updated!\n"+
				"        </div>\n"+
				"    </div></div><br>";
			}catch(Exception ex){
				CLog.log(ex.toString());
				CLog.logStackTrace(ex);
				data+="<div class=\"formbox\">\n"+
						"    <div class=\"formrow\">\n"+
						"        <div class=\"formtitle\">\n"+
						"            There was an error saving your registration data.  Please try again.\n"+
						"        </div>\n"+
						"    </div></div><br>";
			
			}
			// After an update, the redirect goes back to the scan-for-update page rather than the
			// registration form.
			data+=SiteWorker.redirect("/registration/update", 5000);
			data+=CSource.getFooter();
			CNetwork.send(response, data, 200);
			break;
		case "updateform" :
			// The lookup is treated as a miss when the returned registration has a null code; that
			// sends error 444 and returns before any footer or send.
			reg = CDatabase.getRegistration(code);
			if(reg.code == null){
				ErrorPage.go(444, req, response);
				return;
			}
			data +=getUpdateRegForm(reg);
			data+=CSource.getFooter();
			CNetwork.send(response, data, 200);
			break;
			
		default:
			// The code from the query string, which may be null, prefills the new form.
			reg.code = code;
			data += getRegForm(reg, scan,false);
			data+=CSource.getFooter();
			CNetwork.send(response, data, 200);
			break;
		}
		
		
	}
	
	private static String getRegForm(TEPReg reg,boolean scan, boolean update){
		
		boolean emailview = CPrefs.getBooleanPref("regemail");
		boolean emailrequired = CPrefs.getBooleanPref("regemailreq");
		boolean phoneview = CPrefs.getBooleanPref("regphone");
		boolean phonerequired = CPrefs.getBooleanPref("regphonereq");
		boolean nameview = CPrefs.getBooleanPref("regname");
		boolean namerequired = CPrefs.getBooleanPref("regnamereq");
		boolean namelast = CPrefs.getBooleanPref("regfirstlast");
		boolean optinview = CPrefs.getBooleanPref("optin");
		boolean optinreq = CPrefs.getBooleanPref("optinreq");
		String optintext = CPrefs.getStringPref("optintext");
		boolean postalcodeview = CPrefs.getBooleanPref("postalcode");
		boolean postalcodereq = CPrefs.getBooleanPref("postalcodereq");
		
		
		String formdata = CSource.getSiteSource("registration.html");

		// A null code becomes an empty string, so escapeHtml returns text rather than null for the
		// codevalue placeholder.
		if(reg.code == null){
			reg.code = "";
		}
		
		formdata = SiteWorker.replaceContent("codevalue", escapeHtml(reg.code),formdata);
		
		// Scan controls stay hidden unless the request came in scan mode, in which case they show
		// as inline-block.
		String scanview = "none;";
		
		if(scan){
			scanview = "inline-block;";
		}
		
		formdata = SiteWorker.replaceContent("scanview",scanview,formdata);
		formdata = SiteWorker.replaceContent("emailview",emailview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("phoneview",phoneview?"block;":"none;",formdata);
		// The first/last layout takes precedence over the single name field; if neither flag is
		// set, both name placeholders are left unreplaced.
		if(namelast){
			formdata = SiteWorker.replaceContent("namelastview", "block;",formdata);
			formdata = SiteWorker.replaceContent("nameview", "none;",formdata);
		}else if (nameview){
			formdata = SiteWorker.replaceContent("nameview", "block;",formdata);
			formdata = SiteWorker.replaceContent("namelastview", "none;",formdata);
		}
		
		// Required flags are written as the literal strings "true" or "false" into the template.
		formdata = SiteWorker.replaceContent("emailrequired",emailrequired?"true":"false",formdata);
		formdata = SiteWorker.replaceContent("namerequired",namerequired?"true":"false",formdata);
		formdata = SiteWorker.replaceContent("namelast", namelast?"true":"false",formdata);
		
		formdata = SiteWorker.replaceContent("phonerequired",phonerequired?"true":"false",formdata);
		
		formdata = SiteWorker.replaceContent("optinview", optinview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("optintext",optintext ,formdata);
		formdata = SiteWorker.replaceContent("optinrequired",optinreq?"true":"false",formdata);
		
		formdata = SiteWorker.replaceContent("postalcodeview", postalcodeview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("postalcoderequired",postalcodereq?"true":"false",formdata);
		
		return formdata;
	}
	
	private static String getUpdateRegForm(TEPReg reg){
		
		boolean emailview = CPrefs.getBooleanPref("regemail");
		boolean phoneview = CPrefs.getBooleanPref("regphone");
		boolean nameview = CPrefs.getBooleanPref("regname");
		boolean optinview = CPrefs.getBooleanPref("optin");
		boolean optinreq = CPrefs.getBooleanPref("optinreq");
		String optintext = CPrefs.getStringPref("optintext");
		
		String formdata = CSource.getSiteSource("updateregistration.html");

		// Same null-code guard as in getRegForm, so the hidden code field renders as empty.
		if(reg.code == null){
			reg.code = "";
		}
		
		formdata = SiteWorker.replaceContent("codevalue", escapeHtml(reg.code),formdata);
		
		formdata = SiteWorker.replaceContent("emailview",emailview?"block;":"none;",formdata);
		// Stored values are HTML-escaped before they are placed in the form, so a name like O'Neil
		// renders as O&#39;Neil.
		formdata = SiteWorker.replaceContent("emailvalue",escapeHtml(reg.email),formdata);
		formdata = SiteWorker.replaceContent("phoneview",phoneview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("phonevalue",escapeHtml(reg.phone),formdata);
		formdata = SiteWorker.replaceContent("nameview", nameview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("namevalue", escapeHtml(reg.name),formdata);
		formdata = SiteWorker.replaceContent("lastnamevalue", escapeHtml(reg.lastname),formdata);
		
		formdata = SiteWorker.replaceContent("optinview", optinview?"block;":"none;",formdata);
		formdata = SiteWorker.replaceContent("optintext",optintext ,formdata);
		// The stored opt-in choice turns into the CHECKED attribute, or nothing, so the checkbox
		// reopens in its saved state.
		formdata = SiteWorker.replaceContent("optinchecked", reg.optin?"CHECKED":"" ,formdata);
		formdata = SiteWorker.replaceContent("optinrequired",optinreq?"true":"false",formdata);
		
		return formdata;
	}
	
	/**
	 * Returns null for null input. Otherwise each character is replaced on its own, so an existing
	 * "&amp;" becomes "&amp;amp;" and "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text){
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Fills only the scanview placeholder, using the same none/inline-block rule as the
	 * registration form.
	 */
	private static String getScanForm(boolean scan){
		
		String formdata = CSource.getSiteSource("scanforupdate.html");

		
		
		String scanview = "none;";
		
		if(scan){
			scanview = "inline-block;";
		}
		
		formdata = SiteWorker.replaceContent("scanview",scanview,formdata);
		
		return formdata;
	}
	
	private static void saveRegistrationToCSV(TEPReg reg){
		// Each row starts with the log timestamp, followed by seven fields in the same order as
		// the header line.
		String datetime = CLog.logTime();
		
		String data = datetime;
		data+=",";
		data+=csvValue(reg.code);
		data+=",";
		data+=csvValue(reg.email);
		data+=",";
		data+=csvValue(reg.name);
		data+=",";
		data+=csvValue(reg.lastname);
		data+=",";
		data+=csvValue(reg.phone);
		data+=",";
		data+=csvValue(reg.postalcode);
		data+=",";
		// Opt-in is written as yes or no, never blank.
		data+=reg.optin?"yes":"no";
		data+="\r\n";
		
		String filepath = Config.DEFAULT_REGISTRATION_PATH + Config.DEFAULT_REGISTRATION_FILE;
		File file = new File(filepath);
		
		// The header line is added only when no regular file exists at that path yet. It ends with
		// \n, while data rows end with \r\n.
		if(!file.exists() || !file.isFile()){
			data = "datetime, code, email, name, lastname, phone, postalcode, optin\n"+data;
		}
				
		CFile.writeToFile(data, filepath);
		
	}
	
	// A value holding a comma, quote or line break is quoted, its quotes doubled, so it stays one column.
	private static String csvValue(String value){
		// A value such as Smith, Jr becomes "Smith, Jr", and He said "hi" becomes "He said
		// ""hi""". Null is returned unchanged and appears as the text null when concatenated into
		// the row.
		if(value != null && value.matches("(?s).*[,\"\r\n].*")){
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
	
	/**
	 * An SQLException is passed up to the catch in go, where it turns into the error message.
	 */
	private static void saveRegistrationToDB(TEPReg reg) throws SQLException{
		
		CDatabase.insertRegistration(reg);
		
	}
	
	/**
	 * Uses the update call rather than the insert, and any SQLException reaches go's catch the
	 * same way.
	 */
	private static void updateRegistrationToDB(TEPReg reg) throws SQLException{
		CDatabase.updateRegistration(reg);
	}
	
}
