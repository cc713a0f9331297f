/*
 * Starts a loopback HTTP server whose one handler drains each request body, ignores it, and
 * replies with the same refusal. main keeps the server running until the JVM exits.
 */
package stubs.licence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence/activation server (t3.common.license.account.LicenseService talks
 * to it at the settings' licenceServerUrl). It answers every request (validation, activation,
 * trial, resume, free tier) with a refusal: HTTP 403 and {"granted":false,"message":...}.
 * Listens on loopback. Usage: LicenceServerStandIn [port] (8741 when none is given). Tests call
 * {@link #start(int)} with port 0 for a free port.
 */
public class LicenceServerStandIn {

	static final String REFUSAL = "{\"granted\":false,\"message\":\"No licence is available for this installation.\"}";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", LicenceServerStandIn::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8741;
		HttpServer server = start(port);
		System.out.println("Licence server stand-in listening on " + server.getAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		Thread.currentThread().join();
	}
}
