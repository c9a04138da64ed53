/*
 * Starts the app and checks the first-run path: the terms-of-use window was shown and then
 * disposed, the accepted version is stored in the prefs, and the server is running and answers
 * /status with 200.
 */
package Bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CPrefs;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void theTermsAreShownUntilAcceptedThenTheServerStarts() throws Exception {
		App.start();
		assertTrue(App.termsShown);
		assertFalse(Bamboo_2.tou.isDisplayable());
		assertEquals(Config.VERSION, CPrefs.getStringPref(Config.PREF_TERMSOFUSE));
		assertTrue(Bamboo_2.serverRunning);
		assertEquals(200, App.get("/status").statusCode());
	}
}
