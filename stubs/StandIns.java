/*
 * STAND-IN, not the real servers. One small program that plays, on one port of this machine, the
 * three outside servers that Bamboo talks to and that cannot be had here:
 *   - the licence key server (/keys/getkey/, /keys/deletekey/): always refuses, answering a
 *     terminated key, so the program stays in Demo;
 *   - the mail queue (/upload/email/) and the user-data service (/api/userdata/): each keeps the
 *     datafile part of every upload it receives as one file in the uploads folder, and answers 200.
 * Start: java stubs/StandIns.java [port, default 8095] [uploads folder, default stub-uploads]
 * The program reaches it when started with -Dkeyserver, -Dmailqueue and -Duserdata set to
 * http://127.0.0.1:PORT (see the README).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class StandIns {

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8095;
		File folder = new File((args.length > 1) ? args[1] : "stub-uploads");
		start(port, folder);
		System.out.println("Stand-ins for the key server, mail queue and user-data service on http://127.0.0.1:" + port
				+ "/, keeping uploads in " + folder.getAbsolutePath());
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/keys/", exchange -> answer(exchange, 200, "<key><termination>true</termination></key>"));
		server.createContext("/upload/email/", exchange -> keep(exchange, folder, "email-"));
		server.createContext("/api/userdata/", exchange -> keep(exchange, folder, "userdata-"));
		server.start();
		return server;
	}

	// Keeps the part named datafile of a multipart/form-data upload.
	private static void keep(HttpExchange exchange, File folder, String prefix) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : body.split(Pattern.quote(boundary))) {
			if (part.contains("name=\"datafile\"")) {
				String data = part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n"));
				Files.writeString(File.createTempFile(prefix, ".xml", folder).toPath(), data, StandardCharsets.UTF_8);
			}
		}
		answer(exchange, 200, "OK");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
