/*
 * Makes one connection manager the shared instance and adds a shutdown hook that closes its
 * connections, so open connections are released when the JVM exits.
 */
package t3.utils.connman;

import org.pmw.tinylog.Logger;

/**
 * Makes the program's connection manager the shared one and closes its open connections when the
 * program ends.
 */
public final class ConnectionRegistry {
	private static ConnectionManager registered;

	private ConnectionRegistry() {
	}

	public static synchronized void register(ConnectionManager manager) {
		// The identity check stops the same manager from getting a second shutdown hook;
		// registering a different manager adds another hook, and earlier hooks still close their
		// own managers.
		if (registered == manager) {
			return;
		}
		registered = manager;
		ConnectionManager.setInstance(manager);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Only RuntimeException is caught and logged, so a failing close does not stop the
			// other shutdown hooks.
			try {
				manager.closeAllConnections();
			} catch (RuntimeException e) {
				Logger.warn(e, "Closing connections at exit failed");
			}
		}, "Close connections"));
	}

	public static synchronized ConnectionManager getRegistered() {
		return registered;
	}
}
