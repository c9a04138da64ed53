/*
 * Exercises the registration pages end to end: saving a registration writes a CSV line and a row
 * that the update form reads back, a saved update replaces that row, and an unknown code gives
 * 444. One test nulls CDatabase's private connection by reflection to check the error page and
 * that the processing flag is released. The last test checks that the form offers every field the
 * save reads, shows the required flags from the prefs, and that the update and scan pages point at
 * the update form.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.App;
import Bamboo.Config;
import Common.CDatabase;
import Common.CPrefs;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistrationTest {

    @BeforeAll
    static void start() throws Exception {
        App.start();
    }

    /**
     * Returns the page body; the name, firstname and lastname vary per test, and the other fields
     * stay fixed.
     */
    static String register(String code, String name, String firstname, String lastname) throws Exception {
        return App.post("/registration/save/", "code", code, "email", "ann@example.com", "name", name, "firstname", firstname,
                "lastname", lastname, "phone", "555 0100", "postalcode", "1234", "optin", "yes").body();
    }

    @Test
    void aSavedRegistrationIsInTheCsvAndTheUpdateForm() throws Exception {
        String code = "R" + System.currentTimeMillis();
        String page = register(code, "Ann", "", "");
        // The success page sends the browser back to /registration through a script.
        assertTrue(page.contains("You are registered!") && page.contains("window.location = '/registration'"));

        String csv = Files.readString(Path.of(Config.DEFAULT_REGISTRATION_PATH, "registration.csv"));
        assertTrue(csv.startsWith("datetime, code, email, name, lastname, phone, postalcode, optin"));
        // The line has no firstname column; the empty lastname gives two commas, and the line ends
        // with CRLF.
        assertTrue(csv.contains("," + code + ",ann@example.com,Ann,,555 0100,1234,yes\r\n"));

        String form = App.get("/registration/updateform/?code=" + code).body();
        // CHECKED shows that optin "yes" was stored.
        assertTrue(form.contains("value=\"ann@example.com\"") && form.contains("name=\"name\" value=\"Ann\"") && form.contains("CHECKED"));
    }

    @Test
    void firstAndLastNameAreKept() throws Exception {
        String code = "F" + System.currentTimeMillis();
        register(code, "", "J", "Lee");
        String form = App.get("/registration/updateform/?code=" + code).body();
        // With name left empty, the firstname J shows in the update form's name field and Lee in
        // lastname.
        assertTrue(form.contains("name=\"name\" value=\"J\"") && form.contains("name=\"lastname\" value=\"Lee\""));
    }

    @Test
    void aSavedUpdateIsWhatTheUpdateFormShowsNext() throws Exception {
        String code = "U" + System.currentTimeMillis();
        register(code, "Ann", "", "");
        // The update sends no optin and no postalcode.
        String page = App.post("/registration/saveupdate/", "code", code, "email", "new@example.com", "name", "Anna", "lastname", "", "phone", "555 0199").body();
        assertTrue(page.contains("Registration Updated!"));

        String form = App.get("/registration/updateform/?code=" + code).body();
        assertTrue(form.contains("value=\"new@example.com\"") && form.contains("value=\"Anna\"") && form.contains("value=\"555 0199\""));
        // Without optin in the update, the checkbox is no longer checked.
        assertTrue(!form.contains("CHECKED"));

        try (Connection conn = DriverManager.getConnection("jdbc:derby:BambooDB", "user1", "user1");
                PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM registrations WHERE code = ?")) {
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // Exactly one row for the code, so the update replaced the row instead of adding one.
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void aDatabaseThatDidNotOpenShowsTheErrorAndHoldsUpNoLaterCall() throws Exception {
        // The state a failed connection at start leaves: started, with no connection.
        Field conn = CDatabase.class.getDeclaredField("conn");
        conn.setAccessible(true);
        // The open connection is kept so that finally can put it back for the other tests.
        Object open = conn.get(null);
        conn.set(null, null);
        try {
            assertTrue(register("C" + System.currentTimeMillis(), "Ann", "", "").contains("There was an error saving"));
            // processing must be false after the failed save, or later saves would be held up.
            assertFalse(CDatabase.processing);
        }
        finally {
            // A failed check must not leave the later tests waiting.
            conn.set(null, open);
            CDatabase.processing = false;
        }
    }

    @Test
    void anUnknownCodeGivesThe444Page() throws Exception {
        // 444 is the status the update form gives for a code it cannot find.
        assertEquals(444, App.get("/registration/updateform/?code=unknown-code").statusCode());
    }

    @Test
    void theFormsHoldEveryPartTheirSaveReadsAndTheRequiredFlags() throws Exception {
        CPrefs.setStringPref("regemailreq", "true");
        CPrefs.setStringPref("regfirstlast", "true");
        String form = App.get("/registration/?code=abc").body();
        // The prefs are reset right after the fetch, before any assertion can fail and leave them
        // set.
        CPrefs.setStringPref("regemailreq", "false");
        CPrefs.setStringPref("regfirstlast", "false");
        for (String part : new String[] { "code", "email", "name", "firstname", "lastname", "phone", "postalcode" }) {
            assertTrue(form.contains("name=\"" + part + "\""), part);
        }
        assertTrue(form.contains("name=\"optin\" value=\"yes\"") && form.contains("value=\"abc\""));
        // With regemailreq true the email entry reads true, and with regfirstlast true the name
        // entry's second term reads !true.
        assertTrue(form.contains("['email', true]") && form.contains("['name', false && !true]"));
        assertTrue(form.contains("action=\"/registration/save/\" enctype=\"multipart/form-data\""));
        // No placeholder such as [email] (two or more lower-case letters in brackets) may be left
        // unfilled in the page.
        assertTrue(!form.matches("(?s).*\\[[a-z]{2,}\\].*"));

        String update = App.get("/registration/update/").body();
        assertTrue(update.contains("action=\"/registration/updateform/\"") && update.contains("href=\"/registration/scanupdate\""));
        // The scan page answers with a URL template in the PhotoTouch-Scan header, where [code]
        // marks the scanned code.
        assertEquals("/registration/updateform/?code=[code]", App.get("/registration/scanupdate").headers().firstValue("PhotoTouch-Scan").get());
    }
}
