/*
 * Builds the product list by reading each package folder's teplate.xml from the products folder
 * set in the preferences, or the default folder when that is unset. getProducts rereads every file
 * on each call, and getProduct searches that fresh list by productid, so a changed package is
 * picked up on the next lookup. Each product gets its id, name, icon and plucode, its prices, and
 * its layer lists for landscape and portrait.
 */
package Common;

import Bamboo.Config;

import javax.swing.DefaultListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the product packages: each folder under the products folder that holds a teplate.xml.
 */
public class CProducts {

    public static DefaultListModel<TEProduct> getProducts() {

        DefaultListModel<TEProduct> products = new DefaultListModel<>();

        String folder = CPrefs.getStringPref(Config.PREF_PRODUCTSFOLDER);
        if (folder.equals(Config.PREF_NOTSET)) {
            folder = Config.DEFAULT_PRODUCTS_FOLDER;
        }

        DefaultListModel<String> paths = CFile.loadProducts(folder);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.getElementAt(i);
            Document doc = CXml.parseXML(CFile.getFileContents(path + "/teplate.xml"));
            // Text that does not parse gives null, and that folder is skipped rather than stopping
            // the rest of the list.
            if (doc == null) {
                CLog.log("Skipping product with unreadable teplate.xml: " + path);
                continue;
            }

            TEProduct tp = new TEProduct();
            tp.productfolder = path;
            tp.productid = text(doc, "productid");
            tp.name = text(doc, "name");
            tp.icon = text(doc, "icon");
            tp.plucode = text(doc, "plucode");

            NodeList prices = doc.getElementsByTagName("price");
            // Every price element anywhere in the file adds one TEPPrice, in document order; a
            // non-numeric price throws NumberFormatException out of getProducts.
            for (int j = 0; j < prices.getLength(); j++) {
                TEPPrice price = new TEPPrice();
                price.price = Double.parseDouble(prices.item(j).getTextContent().trim());
                tp.price.add(price);
            }

            tp.landscape = getLayers(doc, "landscape");
            tp.portrait = getLayers(doc, "portrait");
            products.addElement(tp);
        }

        return products;
    }

    // The listed product with this productid, or null.
    public static TEProduct getProduct(String productid) {
        DefaultListModel<TEProduct> products = getProducts();
        for (int i = 0; i < products.size(); i++) {
            // The first match wins when two packages share an id; text() never returns null, so a
            // null argument matches no product.
            if (products.getElementAt(i).productid.equals(productid)) {
                return products.getElementAt(i);
            }
        }
        return null;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        // Only the first element with that name counts, wherever it sits in the file, and a
        // missing tag gives "".
        return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
    }

    // The layer elements inside the orientation element, e.g. <layer type="textbox" prompt="Message" zindex="2"/>.
    private static TEPAR getLayers(Document doc, String orientation) {
        TEPAR tepar = new TEPAR();
        // Only the first landscape or portrait element is read, and with none the TEPAR keeps an
        // empty list; a missing attribute reads as an empty string.
        NodeList parts = doc.getElementsByTagName(orientation);
        if (parts.getLength() > 0) {
            NodeList layers = ((Element) parts.item(0)).getElementsByTagName("layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Element layer = (Element) layers.item(i);
                TEPLayer teplayer = new TEPLayer();
                teplayer.type = layer.getAttribute("type");
                teplayer.prompt = layer.getAttribute("prompt");
                teplayer.zindex = layer.getAttribute("zindex");
                tepar.layer.add(teplayer);
            }
        }
        return tepar;
    }
}
