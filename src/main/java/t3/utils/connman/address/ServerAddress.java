/*
 * Holds a host and port, parses "host:port" text, and compares addresses ignoring the case of the
 * host.
 */
package t3.utils.connman.address;

import java.util.Objects;

/** A server's host and port. */
public class ServerAddress {
	private final String host;
	private final int port;

	public ServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** "host:port" (port 27017 when missing). */
	public static ServerAddress parse(String text) {
		// The last colon is used, so only text after it is the port; text without a colon gets
		// 27017, and a non-numeric port makes parseInt throw NumberFormatException.
		int colon = text.lastIndexOf(':');
		if (colon < 0) {
			return new ServerAddress(text, 27017);
		}
		return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		// Any ServerAddress subclass can match, so a MemberAddress equals a ServerAddress with the
		// same host and port; the host is compared ignoring case.
		return obj instanceof ServerAddress && ((ServerAddress) obj).host.equalsIgnoreCase(host) && ((ServerAddress) obj).port == port;
	}

	@Override
	public int hashCode() {
		// The host is lowercased so that addresses equal under equalsIgnoreCase give the same
		// hash.
		return Objects.hash(host.toLowerCase(), port);
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
