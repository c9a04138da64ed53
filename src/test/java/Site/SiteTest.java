/*
 * Checks three plain pages of the site: the home page's search form and links, the status page's
 * client, version, port and server address, and 404 for an unknown path and for an image that does
 * not exist.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.App;
import Common.CNetwork;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SiteTest {

    @BeforeAll
    static void start() throws Exception {
        App.start();
    }

    @Test
    void homePageHasTheSearchBoxAndTheLinks() throws Exception {
        String page = App.get("/").body();
        assertTrue(page.contains("action=\"/search/\"") && page.contains("name=\"search\""));
        assertTrue(page.contains("href=\"/search/scan\"") && page.contains("href=\"/registration\""));
    }

    @Test
    void statusPageShowsClientVersionPortAndServer() throws Exception {
        String page = App.get("/status").body();
        assertTrue(page.contains("Client address: 127.0.0.1"));
        // The version is checked as fixed text, so it must change whenever the version does.
        assertTrue(page.contains("Version: 2.3.6"));
        assertTrue(page.contains("Server port: " + App.PORT));
        // The expected address comes from the same CNetwork lookup, not from a fixed value.
        assertTrue(page.contains("Server address: " + CNetwork.getIPAddress()));
    }

    @Test
    void unknownPageIs404() throws Exception {
        assertEquals(404, App.get("/nothing/here").statusCode());
        // The image route also gives 404 when the named file is missing.
        assertEquals(404, App.get("/images/image/none.jpg?filename=none.jpg").statusCode());
    }
}
