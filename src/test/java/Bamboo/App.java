package Bamboo;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import stubs.StandIns;

/**
 * Starts the program once for all the tests as a user does: main, the terms dialog, Accept. The
 * stand-ins of stubs/ answer for the outside servers at the address the pom gives the program.
 */
public class App {
	public static final int PORT = 18090;
	public static final int STUB_PORT = 18095;
	public static File searchFolder;
	public static File uploads;
	public static HttpServer stub;
	/**
	 * Records whether the terms dialog was on screen when main returned; it is read before Accept
	 * closes the dialog.
	 */
	public static boolean termsShown;
	private static final HttpClient client = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		// Once Bamboo_2.ws is non-null, later calls do nothing, so every test class can call
		// start; because the method is synchronized, concurrent callers wait for the first one to
		// finish.
		if (Bamboo_2.ws != null) {
			return;
		}
		File home = new File(System.getProperty("user.home"));
		// Makes sure user.home exists before the temporary folders are created inside it.
		home.mkdirs();
		searchFolder = Files.createTempDirectory(home.toPath(), "photos").toFile();
		uploads = Files.createTempDirectory(home.toPath(), "uploads").toFile();
		stub = StandIns.start(STUB_PORT, uploads);

		Preferences prefs = Preferences.userRoot().node(Config.PREF_LOC);
		// Clearing first removes settings left by an earlier run, so only the port and search
		// folder are set and every other key reads as unset.
		prefs.clear();
		prefs.put(Config.PREF_PORT, String.valueOf(PORT));
		prefs.put(Config.PREF_SEARCH_FOLDER, searchFolder.getPath());

		Bamboo_2.main(new String[0]);
		termsShown = Bamboo_2.tou.isShowing();
		click(Bamboo_2.tou, "Accept");
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path)).build(), BodyHandlers.ofString());
	}

	// Posts name and value pairs as the pages' multipart forms do.
	public static HttpResponse<String> post(String path, String... parts) throws Exception {
		String body = "";
		for (int i = 0; i < parts.length; i += 2) {
			body += "--FormBoundary\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"\r\n\r\n" + parts[i + 1] + "\r\n";
		}
		body += "--FormBoundary--\r\n";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
				.header("Content-Type", "multipart/form-data; boundary=FormBoundary").POST(BodyPublishers.ofString(body)).build();
		return client.send(request, BodyHandlers.ofString());
	}

	public static void click(Container window, String text) throws Exception {
		// doClick runs on the event thread, and invokeAndWait returns only after the button's
		// listeners have finished; if no button matches, find returns null and the click fails
		// with an exception.
		SwingUtilities.invokeAndWait(() -> find(window, text).doClick());
	}

	/**
	 * Searches nested containers depth-first, so it returns the first matching button in component
	 * order, or null if there is none.
	 */
	public static AbstractButton find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton inside = (c instanceof Container) ? find((Container) c, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	// Every label's text in the window, one per line.
	public static String labels(Container container) {
		String text = "";
		for (Component c : container.getComponents()) {
			text += (c instanceof JLabel) ? ((JLabel) c).getText() + "\n" : "";
			text += (c instanceof Container) ? labels((Container) c) : "";
		}
		return text;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks up to 300 times, 100 ms apart (about 30 seconds), then fails the test.
		for (int i = 0; i < 300; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Timed out waiting");
	}
}
