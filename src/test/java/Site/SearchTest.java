/*
 * Checks the search page and the routes it links to against files written under App.searchFolder.
 * Setup writes two matching files, one in a subfolder, and one whose name lacks the underscore
 * after the code. Each test may change prefs, and resetPrefs puts them back after every test. The
 * tests cover: viewtype and timeout in the page, marking, reverting a file to its .original,
 * products with packages on, print orders written to a fresh prints folder, the cart, and the scan
 * header.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.App;
import Common.CFile;
import Common.CPrefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchTest {
    // The marks are kept across runs, so each run searches for its own code.
    static final String code = "S" + System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        App.start();
        write(code + "_1.jpg", "photo one");
        write("sub/" + code + "_2.mp4", "video two");
        // code1.jpg starts with the code but has no underscore after it, so the search must not
        // list it.
        write(code + "1.jpg", "not this code");
    }

    @AfterEach
    void resetPrefs() {
        // Puts back the prefs a test may have changed, so that test order does not matter.
        CPrefs.setStringPref("searchtoday", "false");
        CPrefs.setStringPref("packages", "false");
        CPrefs.setStringPref("shoppingcart", "false");
        CPrefs.setStringPref("viewtype", "Images and Video");
        CPrefs.setStringPref("timeout", "0");
    }

    static File write(String path, String text) throws Exception {
        File file = new File(App.searchFolder, path);
        // Makes the parent folders, for example the sub folder and today's date folder.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void findsPhotosAndVideosOfTheCodeAndServesThem() throws Exception {
        String page = App.get("/search/?search=" + code).body();
        assertTrue(page.contains("src=\"/images/image/" + code + "_1.jpg?filename=" + code + "_1.jpg\""));
        // The subfolder path is URL-encoded in the filename parameter, sub%2F, and the video gets
        // an mp4 source tag.
        assertTrue(page.contains("<source src=\"/images/video/" + code + "_2.mp4?filename=sub%2F" + code + "_2.mp4\" type=\"video/mp4\">"));
        assertFalse(page.contains(code + "1.jpg"));
        assertEquals("photo one", App.get("/images/image/" + code + "_1.jpg?filename=" + code + "_1.jpg").body());
        assertEquals("video two", App.get("/images/video/" + code + "_2.mp4?filename=sub%2F" + code + "_2.mp4").body());
        // A missing flag image would break the mark display checked below.
        assertEquals(200, App.get("/images/flag-on.png").statusCode());
    }

    @Test
    void viewTypeAndTimeoutPrefsShapeThePage() throws Exception {
        CPrefs.setStringPref("viewtype", "Images Only");
        CPrefs.setStringPref("timeout", "30");
        String page = App.get("/search/?search=" + code).body();
        // Images Only drops the video from the results.
        assertTrue(page.contains(code + "_1.jpg") && !page.contains(code + "_2.mp4"));
        assertTrue(page.contains(">startTimeout(30);"));
    }

    @Test
    void aCodeWithNoPhotosGivesTheNoResultsPage() throws Exception {
        String page = App.get("/search/?search=nobody").body();
        assertTrue(page.contains("No photos were found") && page.contains("href=\"/\""));
        // The timeout script is absent here because resetPrefs sets timeout to "0" after each
        // test.
        assertFalse(page.contains(">startTimeout("));
    }

    @Test
    void aMarkedFileShowsItsFlagOnTheNextSearch() throws Exception {
        App.get("/mark/?filename=" + code + "_1.jpg&marked=true");
        assertTrue(App.get("/search/?search=" + code).body().contains("flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + code + "_1.jpg'"));
        // The mark is stored, so it is set back to false, which also checks the unmarked flag.
        App.get("/mark/?filename=" + code + "_1.jpg&marked=false");
        assertTrue(App.get("/search/?search=" + code).body().contains("flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + code + "_1.jpg'"));
    }

    @Test
    void revertPutsTheOriginalBackInTodaysFolder() throws Exception {
        CPrefs.setStringPref("searchtoday", "true");
        String today = CFile.currentDateFolder();
        File edited = write(today + "/" + code + "_3.jpg", "edited");
        // The .original copy beside the edited file is what makes REVERT appear.
        write(today + "/" + code + "_3.jpg.original", "original");

        String page = App.get("/search/?search=" + code + "&view=" + today + "/" + code + "_3.jpg").body();
        assertTrue(page.contains(">REVERT</button>") && page.contains("&v="));
        assertTrue(page.contains("showimage("));

        // The slash in the dated path is sent encoded as %2F.
        App.get("/revert/?filename=" + today + "%2F" + code + "_3.jpg");
        assertEquals("original", Files.readString(edited.toPath()));
        // After the revert the file no longer counts as having an original.
        assertFalse(CFile.hasOriginal(edited.getPath()));
    }

    // The README's postcard as product 7, with packages on.
    static String packages(String shoppingcart) throws Exception {
        // The file name teplate.xml is used as it stands; productsfolder is set to the folder
        // above postcard.
        File product = new File(App.searchFolder.getParentFile(), "products/postcard/teplate.xml");
        product.getParentFile().mkdirs();
        // Price 5 and one textbox layer at zindex 2, which later tests expect back as $5.00 and as
        // layer2.
        Files.writeString(product.toPath(), "<product><productid>7</productid><name>Postcard</name><icon>icon.png</icon>"
                + "<plucode>PC7</plucode><price>5</price><landscape><layer type=\"textbox\" prompt=\"Your message\" zindex=\"2\"/>"
                + "</landscape><portrait/></product>");
        CPrefs.setStringPref("productsfolder", product.getParentFile().getParent());
        CPrefs.setStringPref("packages", "true");
        CPrefs.setStringPref("shoppingcart", shoppingcart);
        return App.get("/search/?search=" + code).body();
    }

    @Test
    void packagesShowTheirTabPriceAndTextLayer() throws Exception {
        String page = packages("true");
        // The price 5 shows as $5.00 on the product button.
        assertTrue(page.contains("<div class=\"shoppingButtonName\">Postcard</div><div class=\"shoppingButtonPrice\">$5.00</div>"));
        // The element id takes the product id 7.
        assertTrue(page.contains("id=\"landscapebaseproductdata7\"><div class=\"productlayer\"><div class=\"layertitle\">Your message</div>"));
        // With shoppingcart "true" the page includes the cart.
        assertTrue(page.contains("id=\"cart\""));
    }

    @Test
    void aProductWithNoPriceStillGivesTheResults() throws Exception {
        File product = new File(App.searchFolder.getParentFile(), "unpriced/frame/teplate.xml");
        product.getParentFile().mkdirs();
        Files.writeString(product.toPath(), "<product><productid>8</productid><name>Frame</name><icon>icon.png</icon><plucode>FR8</plucode></product>");
        CPrefs.setStringPref("productsfolder", product.getParentFile().getParent());
        CPrefs.setStringPref("packages", "true");
        String page = App.get("/search/?search=" + code).body();
        // A product with no price gives an empty productprice, and the photo results are still
        // shown.
        assertTrue(page.contains("<productprice></productprice>") && page.contains("onclick=\"printProduct('") && page.contains(code + "_1.jpg"));
    }

    @Test
    void printWritesOneOrderWithTheTypedText() throws Exception {
        // A fresh prints folder per test makes the file count exact.
        File prints = Files.createTempDirectory(App.searchFolder.getParentFile().toPath(), "prints").toFile();
        CPrefs.setStringPref("printsfolder", prints.getPath());
        assertTrue(packages("false").contains("onclick=\"printProduct('"));

        // layer2 sets the text of the layer at zindex 2, and the + in the query becomes a space.
        assertEquals("OK", App.get("/print/?filepath=" + code + "_1.jpg&productid=7&quantity=2&layer2=Hello+there").body());
        assertEquals(1, prints.listFiles().length);
        // The filepath is the absolute path under searchFolder joined with "/", not the relative
        // name that was sent.
        assertEquals("<printorder><filepath>" + App.searchFolder.getPath() + "/" + code + "_1.jpg</filepath><productid>7</productid>"
                + "<plucode>PC7</plucode><name>Postcard</name><quantity>2</quantity><layer><zindex>2</zindex><text>Hello there</text></layer>"
                + "</printorder>", Files.readString(prints.listFiles()[0].toPath()));
    }

    @Test
    void printOfAnUnknownProductOrPhotoWritesNothing() throws Exception {
        File prints = Files.createTempDirectory(App.searchFolder.getParentFile().toPath(), "prints").toFile();
        CPrefs.setStringPref("printsfolder", prints.getPath());
        packages("false");

        // An unknown product id answers Error.
        assertEquals("Error", App.get("/print/?filepath=" + code + "_1.jpg&productid=99&quantity=1").body());
        // A photo that does not exist also answers Error.
        assertEquals("Error", App.get("/print/?filepath=" + code + "_9.jpg&productid=7&quantity=1").body());
        assertEquals(0, prints.listFiles().length);
    }

    @Test
    void theCartOfACodeKeepsEachItemAdded() throws Exception {
        String page = packages("true");
        // The product data in the page has the unformatted price 5.0, while the button shows
        // $5.00.
        assertTrue(page.contains("onclick=\"addProductToCart('") && page.contains("<productname>Postcard</productname><productprice>5.0</productprice>"));
        assertTrue(page.contains("<script src=\"/webjars/jquery/3.7.1/jquery.min.js\">"));
        // The jQuery file that the page links is served by the app itself.
        assertTrue(App.get("/webjars/jquery/3.7.1/jquery.min.js").body().contains("jQuery"));
        assertEquals("<cart></cart>", App.get("/cart/?search=" + code).body());

        // Two adds for the same photo and product give two separate orders, not one merged order.
        assertEquals("OK", App.get("/cart/add/?search=" + code + "&filepath=" + code + "_1.jpg&productid=7&quantity=3&layer2=Hi").body());
        assertEquals("OK", App.get("/cart/add/?search=" + code + "&filepath=" + code + "_1.jpg&productid=7&quantity=1").body());
        String cart = App.get("/cart/?search=" + code).body();
        // Splitting on the tag gives one more piece than the number of orders, e.g. 3 pieces for 2
        // orders.
        assertEquals(2, cart.split("<printorder>").length - 1);
        assertTrue(cart.contains("<plucode>PC7</plucode><name>Postcard</name><quantity>3</quantity><layer><zindex>2</zindex><text>Hi</text>"));
    }

    @Test
    void scanReturnsToTheSearchWithTheScannedCode() throws Exception {
        // Same scan header format as the registration scan, here with the search URL.
        assertEquals("/search/?search=[code]", App.get("/search/scan").headers().firstValue("PhotoTouch-Scan").get());
    }
}
