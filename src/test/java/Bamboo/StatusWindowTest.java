/*
 * Drives the status window through its buttons and checks the effects. The license label comes
 * from the key server answering with a terminated key. About opens the dialog that can deactivate
 * the key. The log button writes the day's log. Delete, after a Yes in the confirm dialog, removes
 * the registrations so that an update form for the code gives 444. showing polls Window.getWindows
 * until a window of the wanted type is visible.
 */
package Bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CKeys;
import Common.CPrefs;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatusWindowTest {

	@BeforeAll
	static void start() throws Exception {
		App.start();
	}

	@Test
	void showsTheRunningServerAndTheLicenceTheKeyServerRefused() throws Exception {
		// Waits because the label is set only once the key server has answered; the refusal also
		// stores licensevalid as "false".
		App.waitFor(() -> App.labels(Bamboo_2.sw).contains("License: Demo / Expires: Expired"));
		assertTrue(App.labels(Bamboo_2.sw).contains(":" + App.PORT + "/ (running)"));
		assertEquals("false", CPrefs.getStringPref(Config.PREF_LICENSEVALID));
	}

	@Test
	void aboutShowsTheSerialAndDeactivateShowsItsMessage() throws Exception {
		App.click(Bamboo_2.sw, "About");
		Window about = showing(AboutDialog.class);
		assertTrue(App.labels(about).contains("Serial Number: " + CKeys.getSerialNumber()));
		App.click(about, "Deactivate");
		// Polls for the new label text; the dialog then also shows License Code: Demo.
		App.waitFor(() -> App.labels(about).contains("Key Deactivated"));
		assertTrue(App.labels(about).contains("License Code: Demo"));
		// Disposed so the dialog does not stay open and showing while later tests run.
		about.dispose();
	}

	@Test
	void logAndDeleteRegistrationsFromTheWindow() throws Exception {
		String code = "D" + System.currentTimeMillis();
		App.post("/registration/save/", "code", code, "email", "", "name", "Dee", "firstname", "", "lastname", "", "phone", "", "postalcode", "");

		App.click(Bamboo_2.sw, "Log registrations");
		// The log file is named by today's date, e.g. 2024-05-01.log.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(Files.readString(Path.of(Config.DEFAULT_LOG_FOLDER, day + ".log")).contains("," + code + ","));

		// A 200 here shows the row exists before the delete, so the later 444 comes from the
		// delete.
		assertEquals(200, App.get("/registration/updateform/?code=" + code).statusCode());
		// The upload worker may be reading the table, which keeps the DROP from running; the operator then clicks again.
		App.waitFor(() -> {
			// invokeLater is used because the click opens a modal confirm dialog, which would
			// block this thread until it closed.
			SwingUtilities.invokeLater(() -> App.find(Bamboo_2.sw, "Delete registrations").doClick());
			App.click(showing(JDialog.class), "Yes");
			// Waits until the event queue has handled the Yes click before the code is looked up
			// again.
			SwingUtilities.invokeAndWait(() -> {});
			return App.get("/registration/updateform/?code=" + code).statusCode() == 444;
		});
	}

	private static Window showing(Class<? extends Window> type) throws Exception {
		App.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
		// If several windows of the type are showing, the first in getWindows order is returned.
		return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get();
	}
}
