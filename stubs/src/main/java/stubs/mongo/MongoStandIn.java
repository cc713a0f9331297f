/*
 * Data lives only in memory and is lost at shutdown, unlike a MongoDB server, which keeps it on
 * disk.
 */
package stubs.mongo;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Stand-in for a MongoDB server: the served in-memory server de.bwaldvogel:mongo-java-server
 * (its memory backend, extended in StandInBackend),
 * listening on loopback. Usage: MongoStandIn [port] (27017 when none is given). Tests call
 * {@link #start(int)} with port 0 for a free port.
 */
public class MongoStandIn {

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new StandInBackend());
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = start(port);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
