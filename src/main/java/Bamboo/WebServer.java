package Bamboo;

import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEProduct;

import Site.ErrorPage;
import Site.Registration;
import Site.Search;
import Site.Status;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * The web server that the kiosk browsers use. Each request goes to a page by its first path segment.
 */
public class WebServer implements Container {
	public int port = Config.SERVER_PORT;

	public WebServer() {
		if (!CPrefs.getStringPref(Config.PREF_PORT).equals(Config.PREF_NOTSET)) {
			port = Integer.parseInt(CPrefs.getStringPref(Config.PREF_PORT));
		}
		try {
			SocketConnection connection = new SocketConnection(new ContainerSocketProcessor(this, Config.THREAD_POOL_SIZE));
			connection.connect(new InetSocketAddress(port));
			Bamboo_2.serverRunning = true;
			CLog.log("Web server running on port " + port);
		}
		catch (IOException e) {
			CLog.log("Could not start the web server on port " + port + ": " + e.toString());
			CLog.logStackTrace(e);
		}
	}

	public void handle(Request request, Response response) {
		String[] segments = request.getPath().getSegments();
		String page = (segments.length > 0) ? segments[0].toLowerCase() : "";

		switch (page) {
		case "":
			CNetwork.send(response, CSource.getSiteSource(Config.HTML_HEADER) + CSource.getSiteSource("index.html") + CSource.getFooter(), 200);
			break;
		case "search":
			Search.go(request, response);
			break;
		case "registration":
			Registration.go(request, response);
			break;
		case "status":
			Status.go(request, response);
			break;
		case "images":
			sendImage(request, response);
			break;
		case "mark":
			//called by the page's markImage and unmarkImage
			CXml.markFile(CNetwork.getQuery("filename", request), CNetwork.getQuery("marked", request).equalsIgnoreCase("true"));
			CNetwork.send(response, "OK", 200);
			break;
		case "revert":
			//puts the original back, the page then opens the search on the file
			String filepath = CPrefs.getStringPref(Config.PREF_SEARCH_FOLDER) + "/" + CNetwork.getQuery("filename", request);
			CNetwork.send(response, CFile.moveFile(filepath + ".original", filepath) ? "OK" : "Error", 200);
			break;
		case "print":
			//called by the page's printProduct: one order file in the prints folder, for the print software
			String prints = CPrefs.getStringPref(Config.PREF_PRINTSFOLDER);
			if (prints.equals(Config.PREF_NOTSET)) {
				prints = Config.DEFAULT_PRINTS_FOLDER;
			}
			saveOrder(request, response, prints + "/" + System.currentTimeMillis() + "_" + CFile.getRandomNumber() + ".xml");
			break;
		case "cart":
			//called by the page's addProductToCart (/cart/add/), getCart and showCart; a code's cart file holds its orders one after another
			String cart = Config.DEFAULT_CART_FOLDER + URLEncoder.encode(CNetwork.getQuery("search", request).trim(), StandardCharsets.UTF_8) + ".xml";
			if (CNetwork.getAction(request.getPath()).equals("add")) {
				saveOrder(request, response, cart);
			}
			else {
				CNetwork.send(response, "<cart>" + (CFile.fileExists(cart) ? CFile.getFileContents(cart) : "") + "</cart>", 200);
			}
			break;
		case "webjars":
			//jQuery for the page's scripts, from its jar on the classpath
			InputStream jar = WebServer.class.getResourceAsStream("/META-INF/resources" + request.getPath().getPath());
			if (jar == null) {
				ErrorPage.go(404, request, response);
			}
			else {
				CNetwork.sendStream(response, jar, "text/javascript", 200);
			}
			break;
		default:
			ErrorPage.go(404, request, response);
		}
	}

	/**
	 * Appends the order that the page's product tools send to file and answers OK; writes nothing and
	 * answers Error when CProducts does not list the product or the photo is not a media file under
	 * the search folder. The layers are the layerZINDEX queries.
	 */
	private void saveOrder(Request request, Response response, String file) {
		TEProduct tp = CProducts.getProduct(CNetwork.getQuery("productid", request));
		String filepath = CPrefs.getStringPref(Config.PREF_SEARCH_FOLDER) + "/" + CNetwork.getQuery("filepath", request);
		if (tp == null || !CSource.validMediaFile(filepath)) {
			CLog.log("No order for product " + CNetwork.getQuery("productid", request) + " and " + filepath);
			CNetwork.send(response, "Error", 200);
			return;
		}
		Map<String, String> layers = new TreeMap<>();
		for (String key : request.getQuery().keySet()) {
			if (key.startsWith("layer")) {
				layers.put(key.substring(5), request.getQuery().get(key));
			}
		}
		CFile.writeToFile(CXml.generateOrderXml(filepath, tp, CNetwork.getQuery("quantity", request), layers), file);
		CNetwork.send(response, "OK", 200);
	}

	/**
	 * /images/image/ and /images/video/ serve a file under the search folder, /images/product/ a
	 * product's icon, and any other name one of the site's own icons.
	 */
	private void sendImage(Request request, Response response) {
		String action = CNetwork.getAction(request.getPath());
		String filepath = CPrefs.getStringPref(Config.PREF_SEARCH_FOLDER) + "/" + CNetwork.getQuery("filename", request);
		if (action.equals("product")) {
			filepath = CNetwork.getQuery("folder", request) + "/" + CNetwork.getQuery("file", request);
		}

		try {
			InputStream in = null;
			if (action.equals("image") || action.equals("video") || action.equals("product")) {
				in = CSource.validMediaFile(filepath) ? new FileInputStream(filepath) : null;
			}
			else {
				in = CSource.getSiteResource(action);
				filepath = action;
			}

			if (in == null) {
				ErrorPage.go(404, request, response);
				return;
			}
			CNetwork.sendStream(response, in, CSource.getContentType(filepath), 200);
		}
		catch (IOException e) {
			CLog.logStackTrace(e);
			ErrorPage.go(404, request, response);
		}
	}
}
