/*
 * Runs a JDK HttpServer on localhost, started by the constructor: /tees and /register answer 401
 * unless the Authorization header equals the precomputed Basic value; /images/ answers 404 for a
 * path that normalizes outside the folder or is no regular file.
 */
package teeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for TeeNotifier's server, on localhost only:
 * GET /tees answers the tee list (a JSON file) and GET /register?id=... records a device id, both
 * behind HTTP basic auth; GET /images/NAME serves the files of a folder.
 * Run: java stubs/server/teeserver/TeeServer.java PORT USER PASSWORD TEES_JSON IMAGES_DIR
 */
public class TeeServer {

	public final List<String> registeredIds = Collections.synchronizedList(new ArrayList<String>());

	public final HttpServer server;

	public TeeServer(int port, String user, String password, Path teesJson, Path imagesDir) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tees", exchange -> {
			if (authorized(exchange, expected)) {
				send(exchange, 200, Files.readAllBytes(teesJson));
			}
		});
		server.createContext("/register", exchange -> {
			if (authorized(exchange, expected)) {
				String query = exchange.getRequestURI().getQuery();
				String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
				registeredIds.add(id);
				System.out.println("Dispositivo registrado: " + id);
				send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			}
		});
		Path images = imagesDir.toAbsolutePath().normalize();
		server.createContext("/images/", exchange -> {
			Path file = images.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
			if (file.startsWith(images) && Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	private static boolean authorized(HttpExchange exchange, String expected) throws IOException {
		if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			return true;
		}
		send(exchange, 401, new byte[0]);
		return false;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new TeeServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]), Paths.get(args[4]));
		System.out.println("Servidor de camisetas en http://localhost:" + args[0]);
	}
}
