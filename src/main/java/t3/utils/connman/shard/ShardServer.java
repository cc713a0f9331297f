/*
 * Immutable description of one shard server by name, host and port.
 */
package t3.utils.connman.shard;

/** One server of a sharded cluster (a shard's host and port). */
public class ShardServer {
	private final String name;
	private final String host;
	private final int port;

	public ShardServer(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		// For example, name rs0, host h1 and port 27018 give rs0 (h1:27018).
		return name + " (" + host + ":" + port + ")";
	}
}
