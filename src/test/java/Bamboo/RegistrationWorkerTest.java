/*
 * Checks that registrations posted to the running app reach the upload endpoints and that their
 * table row records the outcome. register posts the save form, row reads the two upload flags and
 * the attempt count from the Derby table, and upload searches the uploads folder for a kept file
 * by prefix and code. The uploads happen after the save returns, so every check on them polls
 * through App.waitFor. The second test swaps the server on the stub port for one that fails, and
 * restores the StandIns server in finally before waiting for the retried upload.
 */
package Bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;

/**
 * The RegistrationWorker that the status window started uploads to the stand-ins.
 */
class RegistrationWorkerTest {

	@BeforeAll
	static void start() throws Exception {
		// BeforeAll runs once for the class, so both tests share one started app and one uploads
		// folder.
		App.start();
	}

	static void register(String code, String email) throws Exception {
		// Sends firstname and lastname empty and optin "yes", which the expected email XML below
		// shows as optin true.
		App.post("/registration/save/", "code", code, "email", email, "name", "Ann", "firstname", "", "lastname", "",
				"phone", "555", "postalcode", "1234", "optin", "yes");
	}

	// EMAILUPLOADED, USERDATAUPLOADED, ATTEMPTS of the code's row.
	static String row(String code) throws Exception {
		// Opens a fresh connection on each call, so it can be polled from a waitFor lambda without
		// holding one open.
		try (Connection conn = DriverManager.getConnection("jdbc:derby:BambooDB", "user1", "user1");
				PreparedStatement ps = conn.prepareStatement("SELECT * FROM registrations WHERE code = ?")) {
			ps.setString(1, code);
			ResultSet rs = ps.executeQuery();
			// The result of next is ignored, so an unknown code makes the getters below throw
			// instead of returning a value.
			rs.next();
			// For example, a row with both flags set after two attempts reads "true,true,2".
			return rs.getBoolean("emailuploaded") + "," + rs.getBoolean("userdatauploaded") + "," + rs.getInt("attempts");
		}
	}

	static String upload(String prefix, String code) throws Exception {
		// The folder keeps files from earlier runs, so a file is matched on both its name prefix
		// ("email-" or "userdata-", as StandIns.keep names them) and the code inside it; the first
		// match wins, and no match gives "".
		for (File file : App.uploads.listFiles()) {
			String data = Files.readString(file.toPath());
			if (file.getName().startsWith(prefix) && data.contains("<code>" + code + "</code>")) {
				return data;
			}
		}
		return "";
	}

	@Test
	void uploadsTheEmailOfARowThatHasOneAndTheUserDataOfEach() throws Exception {
		// Time-based codes keep reruns from finding an older row; the E and N letters keep the two
		// codes apart even within one millisecond.
		String withEmail = "E" + System.currentTimeMillis();
		String without = "N" + System.currentTimeMillis();
		register(withEmail, "ann@example.com");
		register(without, "");

		// Waits for both user-data files first, so that an absent email file below means none was
		// sent, not that it has yet to arrive.
		App.waitFor(() -> !upload("userdata-", withEmail).isEmpty() && !upload("userdata-", without).isEmpty());
		// The email upload carries code, email, name, phone and optin, but no lastname or
		// postalcode.
		assertEquals("<registration><code>" + withEmail + "</code><email>ann@example.com</email><name>Ann</name><phone>555</phone>"
				+ "<optin>true</optin></registration>", upload("email-", withEmail));
		assertEquals("", upload("email-", without));
		assertTrue(upload("userdata-", without).contains("<name>Ann</name><lastname></lastname><phone>555</phone><postalcode>1234</postalcode>"));
		// The row without an email is also expected to end with both flags true and two attempts.
		App.waitFor(() -> row(withEmail).equals("true,true,2") && row(without).equals("true,true,2"));
	}

	@Test
	void aFailedUploadLeavesTheRowPendingWithItsAttemptsCounted() throws Exception {
		// Stops the normal server to free the port, then binds one on the same port that answers
		// 500 with no body to every path.
		App.stub.stop(0);
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", App.STUB_PORT), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		String code = "X" + System.currentTimeMillis();
		try {
			register(code, "fail@example.com");
			// Any attempt count other than 0 shows that at least one upload has been tried.
			App.waitFor(() -> !row(code).endsWith(",0"));
			assertTrue(row(code).startsWith("false,false,"));
		}
		finally {
			// In finally so that a failed assertion still gives later tests, and the retry below,
			// a working server.
			failing.stop(0);
			App.stub = StandIns.start(App.STUB_PORT, App.uploads);
		}
		// Only the flags are checked, since the number of failed attempts before the restore
		// varies.
		App.waitFor(() -> row(code).startsWith("true,true,"));
	}
}
