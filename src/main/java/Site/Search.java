package Site;

import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPAR;
import Common.TEPLayer;
import Common.TEProduct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Builds the whole search page as one HTML string. The static fields are set in go before any
 * image box is built, and getImageContent, getPackages and productInfo read them, so that order
 * must hold.
 */
public class Search {

    private static boolean products = false;
    /**
     * Assigned only when packages are on, so otherwise it keeps whatever it last held; readers
     * check for null.
     */
    private static DefaultListModel<TEProduct> productList;

    public static void go(Request request, Response response) {

        // One value per page load, appended as v= to the URLs of files that have an original, so
        // each load requests a different URL for edited images.
        String viewCode = CNetwork.generateCode(8);

        String action = CNetwork.getAction(request.getPath());
        String search = CNetwork.getQuery("search", request);
        String view = CNetwork.getQuery("view", request);
        String sf = null;

        // Check the search was given.
        if(search != null) {
            // Remove all of the leading and trailing spaces from the search.
            search = search.trim();
        }

        // Check if the user is scanning.
        if(action.equalsIgnoreCase("scan")) {

            // Send the scanner.
            String data = CSource.getSiteSource("header.html");
            data += CSource.getSiteSource("scan.html");
            String returnURL = "/search/?search=[code]";
            CNetwork.sendScan(response, data, returnURL, "text/html", 200);
            return;
        }

        // Start the page with the header and working divs.
        String data = CSource.getSiteSource("header.html");
        data += CSource.getSiteSource("working.html");

        // Get the folder.
       String searchFolder = CPrefs.getStringPref("searchfolder");
       // Prepended to every result so the path handed on includes the date folder. With
       // searchfolder "/photos" and date folder D, sf is "/photos/D/" and result "a.jpg" becomes
       // "D/a.jpg".
       String searchbase = "";
       if(CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
           searchbase = CFile.currentDateFolder() + "/";
           sf = searchFolder + "/" + CFile.currentDateFolder() + "/";
       } else {
           sf = searchFolder + "/";
       }

       // Recomputed on every request and must be set before imageBox runs, because getImageContent
       // picks its layout from it.
       products = CPrefs.getStringPref("packages").equalsIgnoreCase("true");

       // Add the Product packages.
       if (products) {

           // get the product list.
           productList = CProducts.getProducts();

           // Get the product info.
           data += productInfo();

           // Add product tools (hidden).
           for (int i = 0; i < productList.size(); i++) {
               TEProduct tp = productList.getElementAt(i);

               // Two hidden copies per product, one per orientation, each found by its productid.
               data += "<div style=\"display: none;\" id=\"landscapebaseproductdata" + tp.productid + "\">";
               data += getTeparLayers(tp.landscape);
               data += "</div>";

               data += "<div style=\"display: none;\" id=\"portraitbaseproductdata" + tp.productid + "\">";
               data += getTeparLayers(tp.portrait);
               data += "</div>";

           }
       }

       // Get the search results.
       CLog.log("Searching for " + search + " in " + sf);

       // Search the folder for matching files.
       DefaultListModel<String> images = CFile.searchFolder(sf, search);

       // Check for matches.
       if(images.size() > 0) {
            // Get the list of images and put them into the box.
            for(int i = 0; i < images.size(); i++) {
                data += imageBox(searchbase + images.getElementAt(i), viewCode, searchFolder + "/", search, view);
            }
            // search.html is added only after at least one box has been built.
            data += CSource.getSiteSource("search.html");
       } else {
            // Inform the user no images were found.
            data += CSource.getSiteSource("search-no-results.html");
       }

       // Add the shopping cart.
       if(CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {
            data += getCart();
       }

       // Check for a timeout.
       String timeout = CPrefs.getStringPref("timeout");

       // "0", an empty value and the "Not Set!" placeholder all mean no timeout. Anything else is
       // written into the script.
       if (timeout.equalsIgnoreCase("0") || timeout.length() <= 0 || timeout.equalsIgnoreCase("Not Set!")) {

           // No timeout set, leave this out.

       } else {

           // Timeout was found, add this into the javascript.
           data += setTimeout(timeout);
       }

        // End the search files and add the footer.
       data += CSource.getFooter();
       CNetwork.send(response, data, 200);
   }

    /**
     * Every element id for this file is built from this one random number, so the icon, flag,
     * fullscreen, preview and package elements can find each other.
     */
    private static String imageBox(String filepath, String viewCode, String sf, String search, String view) {

        // Create an image id for the box.
        int id = CFile.getRandomNumber();

        // Check if the file is marked.
        boolean marked = CXml.fileMarked(filepath);

        // Create a string to add the html into.
        String s = "<div class=\"imgBox\">";

        // Get the mime type of the file.
        String contentType = CSource.getContentType(filepath);

        // Check if this is a video file.
        if(contentType.startsWith("video")) {

            // Get the content of a video file.
            s += getVideoContent(filepath, id, contentType, marked);

        } else {

            // Get the content of an image file.
            s += getImageContent(filepath, id, contentType, marked, viewCode, sf, search, view);
        }

        // End the image box div.
        s += "</div>";
        return s;
    }

    /**
     * UTF-8 is always supported by Java, so the encoding catch is not reached in practice.
     */
    private static String getVideoContent(String filepath, int id, String contentType, boolean marked) {

        String s = "";
        try {

            // Add the video html into the string.
            s += "<video class=\"videoIcon\" onclick=\"";
            // The videofullscreen setting only chooses which script handler opens the video.
            if(CPrefs.getStringPref("videofullscreen").equalsIgnoreCase("true")) {
                s += "showvideo";
            } else {
                s += "showimage";
            }
            // The poster requests the video's name with ".jpg" appended, both in the path and in
            // the filename query.
            s += "(" + id + ");setVideo(" + id + ")\" poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename="
                    + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";

            // Add the flag div and icon.
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
            } else {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
            }
            s += "</div>";

            // Add the file name.
            s += CSource.getFilename(filepath);

            // End the imagedata box div.
            s += "</div></div>";

            // Add the fullscreen video.
            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            // Closing pauses the video before hiding it, so it does not keep playing out of view.
            s += " <div class=\"fullscreenbutton\">\n" +
                "     <button class=\"buttonSmallLight\" onclick=\"pausevid(" + id + ");hideimage(" + id + ");\">CLOSE</button>\n" +
                " </div>";
            s += "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename="
                    + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";

            // Add marked info for the fullscreen mode.
            s += getMarked(filepath, id, marked);

        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    private static String getImageContent(String filepath, int id, String contentType, boolean marked, String viewCode, String sf, String search, String view) {

        String s = "";
        try {

            // Add the image html into a string.
            s += "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            // The check uses the full path under the search folder, while the URL carries only the
            // relative filepath, which already holds the date folder.
            if (CFile.hasOriginal(sf + filepath)) {
                s += "&v=" + viewCode;
            }
            s += "\" onclick=\"showimage(" + id + ")\">";

            // Add the flag div and icon.
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
            } else {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
            }
            s += "</div>";

            // Add the file name.
            s += CSource.getFilename(filepath);

            // End the imagedata box div.
            s += "</div></div>";

            // Check if there are products.
            if (products) {

                // Add the Fullscreen image.
                s += "<div class=\"fullscreen\" id=\"" + id + "\">";
                s += "<div class=\"fullscreenleft\">";
                s += " <div class=\"fullscreenbutton\">\n" +
                        "     <button class=\"buttonSmallLight\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                if (CFile.hasOriginal(sf + filepath)) {
                    // The current search is passed so the revert can come back to the same
                    // results.
                    s += "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + escapeScriptString(search) + "')\">REVERT</button>";
                }
                s += " </div>";
                s += "<img id=\"src" + id + "\" class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s += URLEncoder.encode(filepath, "UTF-8");
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "&v=" + viewCode;
                }
                s += "\" onclick=\"showpreview(" + id + ")\">";

                // Add Marked info for fullscreen mode.
                s += getMarked(filepath, id, marked);

                // End fullscreenleft div.
                s += "</div>";

                // Add the packages.
                s += getPackages(id);

                // Add the filepath for the cart.
                s += "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";

                // End the fullscreen div.
                s += "</div>";

            } else {

                // Add the Fullscreen image.
                s += "<div class=\"fullscreen\" id=\"" + id + "\">";
                s += " <div class=\"fullscreenbutton\">\n" +
                        "     <button class=\"buttonSmallLight\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + escapeScriptString(search) + "')\">REVERT</button>";
                }
                s += " </div>";
                s += "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s += URLEncoder.encode(filepath, "UTF-8");
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "&v=" + viewCode;
                }
                s += "\" onclick=\"showpreview(" + id + ")\">";

                // Add Marked info for fullscreen mode.
                s += getMarked(filepath, id, marked);

                // End the fullscreen div.
                s += "</div>";
            }

            // Add the preview div.
            s += "<div class=\"preview\" id=\"preview" + id + "\">";
            s += "<img class=\"previewImg\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s += "&v=" + viewCode;
            }
            s += "\" onclick=\"hidepreview(" + id + ")\">";
            s += "</div>";

            // Check if the user wanted to View this image.
            if(filepath.equalsIgnoreCase(view)) {

                // Switch to fullscreen mode.
                s += addView(id);
            }

        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    // Escapes a value for a single-quoted JavaScript string inside an HTML attribute.
    private static String escapeScriptString(String value) {
        // Null becomes the text null, which inside the surrounding quotes reaches the script as
        // the string "null".
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first; otherwise the backslash added before each quote would
        // itself be doubled. The browser decodes the HTML entities before the script runs, so
        // a'b"c becomes a\'b&quot;c and reaches the script as a'b"c.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * The fullscreen flag uses id "full" plus the box id, while the thumbnail flag uses "icon", so
     * both can be updated separately.
     */
    private static String getMarked(String filepath, int id, boolean marked) {

         String s = "";
         s += "<div class=\"fullscreenimagedata\"><div class=\"flaglabel\" id=\"full" + id + "\">";
         if(marked) {
             s += "<img src=\"/images/flag-on.png\" class=\"fullscreenflagimg\" onclick=\"unmarkImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
         } else {
             s += "<img src=\"/images/flag-off.png\" class=\"fullscreenflagimg\" onclick=\"markImage('" + escapeScriptString(filepath) + "','" + id + "')\">";
         }
         s += "</div>";
         s += CSource.getFilename(filepath);
         s += "</div>";
         return s;
    }

    /**
     * Tab and tool ids join the box id and productid with no separator: box 12 and product 3 give
     * producttools123.
     */
    private static String getPackages(int id) {

        // Always two decimals: 5 prints as 5.00 and 0.5 as 0.50.
        NumberFormat priceFormatter = new DecimalFormat("#0.00");

        String s = "";
        try {

            // Add packages div.
            s += "<div class=\"fullscreenright\">";

            // Add product packages.
            if (productList != null && productList.size() > 0) {

                // Show the package tabs.
                s += "<div class=\"packagesBox\" id=\"productsbox" + id + "\">";
                for (int i = 0; i < productList.size(); i++) {

                    // Get the Product Package Tab.
                    TEProduct tp = productList.getElementAt(i);

                    // Check if the cart is switched on, as this changes the design of the tabs.
                    if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {

                        // Shopping cart mode.
                        s += "<div class=\"shoppingButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\">";
                        s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" + URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                        s += "<div class=\"shoppingButtonName\">" + tp.name + "</div>";
                        // Only the first price entry is shown; an empty price list throws here and
                        // is caught below.
                        s += "<div class=\"shoppingButtonPrice\">$" + priceFormatter.format(tp.price.get(0).price) + "</div>";
                        s += "</div>";

                    } else {

                        // Normal mode.
                        s += "<div class=\"productButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\">";
                        s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" + URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                        s += "<div class=\"productName\">" + tp.name + "</div>";
                        s += "</div>";
                    }
                }

                // End tab packages.
                s += "</div>";

                // Add package tools.
                for (int i = 0; i < productList.size(); i++) {

                    // Get the Product Package Tool.
                    TEProduct tp = productList.getElementAt(i);

                    // Start the Package Tool Div.
                    s += "<div class=\"packagesBox\" style=\"display: none;\" id=\"producttools" + id + tp.productid + "\">";

                    // Add the title image and name.
                    s += "<div class=\"productToolTitle\">";
                    s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" + URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                    s += tp.name;
                    s += "</div>";
                    s += "<div id=\"productoptions" + id + tp.productid + "\">";

                    // Product packages.
                    s += "</div>";

                    // Add the quantity controls.
                    s += "<div>";
                    s += "<div class=\"buttonRound\" onclick=\"decqty('" + id + tp.productid + "')\">-</div>";
                    s += "<div class=\"quantityBox\" id=\"quantity" + id + tp.productid + "\">1</div>";
                    s += "<div class=\"buttonRound\" onclick=\"incqty('" + id + tp.productid + "')\">+</div>";

                    // Check if the shopping cart is switched on, as this changes the layout.
                    if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {

                        // Shopping cart mode.
                        s += "<span class=\"productInfo\">";
                        s += " @ $<span id=\"price" + id + tp.productid + "\">";
                        s += priceFormatter.format(tp.price.get(0).price);
                        s += "</span></span>";
                        s += "</div>";
                        s += "<div class=\"productToolTitle\">";
                        s += "Subtotal: $";
                        s += "<span id=\"subtotal" + id + tp.productid + "\"></span>";
                        s += "</div>";
                        s += "<div class=\"shoppingToolButton\" onclick=\"addProductToCart('" + id + "','" + tp.productid + "')\">Add to Cart</div>";
                        s += "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid + "')\">Cancel</div>";
                        s += "</div>";

                        // Update subtotal.
                        s += "<script type=\"text/JavaScript\">decqty('" + id + tp.productid + "')</script>";

                    } else {

                        // Normal Mode.
                        s += "</div>";
                        s += "<div class=\"productToolButton\" onclick=\"printProduct('" + id + "','" + tp.productid + "')\">Print</div>";
                        s += "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid + "')\">Cancel</div>";
                        s += "</div>";
                    }
                }
            } else {
                // This text stays inside the fullscreenright div, so the layout keeps its right
                // column.
                s += "There are no packages available";
            }
            // End the packages div.
            s += "</div>";
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        return s;
    }

    private static String setTimeout(String timeout) {

        // The value goes in unquoted, so it must already be a valid JavaScript expression such as
        // a number.
        return "<script type=\"text/JavaScript\">startTimeout(" + timeout + ");</script>";
    }

    /**
     * Only layers of type "textbox" produce an input; every other type is skipped. Each textarea
     * is named by the layer's zindex.
     */
    private static String getTeparLayers(TEPAR tepar) {

        String data = "";
        for(int j = 0; j < tepar.layer.size(); j++) {
            TEPLayer teplayer = tepar.layer.get(j);

            if(teplayer.type.equalsIgnoreCase("textbox")) {

                data += "<div class=\"productlayer\">";
                data += "<div class=\"layertitle\">" + teplayer.prompt + "</div>";
                data += "<textarea class=\"layertextarea\" name=\"layer" + teplayer.zindex + "\"></textarea>";
                data += "</div>";
            }
        }
        return data;
    }

    private static String getCart() {

        String data = "<div class=\"cartTab\" onclick=\"showCart();\">";
        data += "<img src=\"/images/cart.png\" style=\"vertical-align: bottom\">";
        // The loading image shows until getCart runs once the document is ready.
        data += "<span id=\"carttabcount\"><img src=\"/images/loading.gif\"></span>";
        data += "</div>";

        // Update the cart.
        data += "<script>$( document ).ready(function() {\n" +
                "   getCart();\n" +
                "});</script>";

        // Add the cart div to the page.
        data += CSource.getSiteSource("cart.html");

        return data;
    }

    /**
     * Keyed by plucode, not productid like the other product elements, and the price is the raw
     * number, so 5 prints as 5.0, not 5.00. A product with no price gets an empty price.
     */
    private static String productInfo() {

        String s = "";
        if (productList != null && productList.size() > 0) {

            for (int i = 0; i < productList.size(); i++) {
                TEProduct tp = productList.getElementAt(i);

                // Add hidden information used for processing by javascript.
                s += "<div style=\"display: none;\" id=\"productinfo" + tp.plucode + "\">";
                s += "<productid>" + tp.productid + "</productid>";
                s += "<productname>" + tp.name + "</productname>";
                s += "<productprice>" + (tp.price.isEmpty() ? "" : tp.price.get(0).price) + "</productprice>";
                s += "</div>";
            }
        }
        return s;
    }

    /**
     * The script runs where it sits in the page, after this image's elements exist.
     */
    private static String addView(int id) {

        // Switch to fullscreen mode.
        String s = "<script language=\"javascript\">";
        s += "showimage(" + id + ");";
        s += "</script>";

        return s;
    }
}
