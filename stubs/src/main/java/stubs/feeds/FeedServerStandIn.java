package stubs.feeds;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the program's online feed (the update check's update.json and the daily in-app
 * notifications' notifications.json, read at the settings' feedUrl). It serves the files of a
 * folder: GET /NAME answers the file FOLDER/NAME, or 404. Listens on loopback.
 * Usage: FeedServerStandIn FOLDER [port] (8743 when none is given). Tests call
 * {@link #start(Path, int)} with port 0 for a free port.
 */
public class FeedServerStandIn {

	public static HttpServer start(Path folder, int port) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		Path file = root.resolve(name).normalize();
		if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length == 0) {
			System.err.println("Usage: FeedServerStandIn FOLDER [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8743;
		HttpServer server = start(Paths.get(args[0]), port);
		System.out.println("Feed stand-in serving " + args[0] + " on " + server.getAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		Thread.currentThread().join();
	}
}
