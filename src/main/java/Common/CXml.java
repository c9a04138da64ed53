package Common;

import Bamboo.Config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML that the servers answer and the program keeps, and writes the XML that it uploads
 * and the print orders.
 */
public class CXml {

    // Null when the text is not XML.
    public static Document parseXML(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            CLog.log("Error parsing XML: " + ex.toString());
            return null;
        }
    }

    // The text of the index-th element named tag, or "" when there is none.
    public static String parseXMLString(String xml, String tag, int index) {
        Document doc = parseXML(xml);
        if (doc == null || doc.getElementsByTagName(tag).getLength() <= index) {
            return "";
        }
        return doc.getElementsByTagName(tag).item(index).getTextContent();
    }

    /**
     * The marks are the file elements of Config.DEFAULT_MARKED_FILE, each a path relative to the
     * search folder.
     */
    public static boolean fileMarked(String filepath) {
        return markedFiles().contains(filepath);
    }

    public static synchronized void markFile(String filepath, boolean marked) {
        List<String> files = markedFiles();
        files.remove(filepath);
        if (marked) {
            files.add(filepath);
        }
        String xml = "<marked>";
        for (String file : files) {
            xml += element("file", file);
        }
        xml += "</marked>";
        try {
            File store = new File(Config.DEFAULT_MARKED_FILE);
            store.getParentFile().mkdirs();
            Files.writeString(store.toPath(), xml, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            CLog.log("Error saving marks: " + ex.toString());
        }
    }

    private static List<String> markedFiles() {
        List<String> files = new ArrayList<>();
        if (CFile.fileExists(Config.DEFAULT_MARKED_FILE)) {
            Document doc = parseXML(CFile.getFileContents(Config.DEFAULT_MARKED_FILE));
            NodeList nodes = (doc == null) ? null : doc.getElementsByTagName("file");
            for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                files.add(nodes.item(i).getTextContent());
            }
        }
        return files;
    }

    // What the mail queue needs to send the registration email.
    public static String generateRegistrationXml(TEPReg reg) {
        return "<registration>" + element("code", reg.code) + element("email", reg.email) + element("name", reg.name)
                + element("phone", reg.phone) + element("optin", String.valueOf(reg.optin)) + "</registration>";
    }

    public static String generateUserDataXml(TEPReg reg) {
        return "<userdata>" + element("code", reg.code) + element("email", reg.email) + element("name", reg.name)
                + element("lastname", reg.lastname) + element("phone", reg.phone) + element("postalcode", reg.postalcode)
                + element("optin", String.valueOf(reg.optin)) + "</userdata>";
    }

    // One print order, and one item of a cart: the photo's full path, the product, the quantity and each layer's text by its zindex.
    public static String generateOrderXml(String filepath, TEProduct tp, String quantity, Map<String, String> layers) {
        String xml = "<printorder>" + element("filepath", filepath) + element("productid", tp.productid) + element("plucode", tp.plucode)
                + element("name", tp.name) + element("quantity", quantity);
        for (Map.Entry<String, String> layer : layers.entrySet()) {
            xml += "<layer>" + element("zindex", layer.getKey()) + element("text", layer.getValue()) + "</layer>";
        }
        return xml + "</printorder>";
    }

    // A null value gives an empty element.
    private static String element(String tag, String value) {
        String text = (value == null) ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}
