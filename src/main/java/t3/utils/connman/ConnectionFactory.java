/*
 * Turns a ConnectionInfo into an open Connection on the calling thread. It rejects SSH settings,
 * builds driver settings from the connection string, read preference, server selection timeout and
 * an application name, creates the client and opens the Connection. It then registers the
 * connection with the owning ConnectionManager. Every failure reaches the callback and is thrown
 * as a ConnectionException.
 */
package t3.utils.connman;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Strings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import t3.utils.connman.events.ConnectionEventCallback;
import t3.utils.connman.readpref.ReadPreferences;

/** Opens connections: builds the driver's client from the settings and checks the server answers. */
public class ConnectionFactory {
	/**
	 * Receives each opened connection, which also marks it as recently used.
	 */
	private final ConnectionManager manager;

	ConnectionFactory(ConnectionManager manager) {
		this.manager = manager;
	}

	public Connection connect(ConnectionInfo info) throws ConnectionException {
		return connect(info, new ConnectOptions(), null);
	}

	/**
	 * Connects on the calling thread. The callback (may be null) hears progress, the connection or
	 * the error. A connection whose attempt was cancelled meanwhile is still returned: the caller
	 * closes it.
	 */
	public Connection connect(ConnectionInfo info, ConnectOptions options, ConnectionEventCallback callback) throws ConnectionException {
		if (info.isSshEnabled()) {
			throw new ConnectionException("SSH tunnels are not supported; connect to " + info.getServerText() + " directly.");
		}
		if (callback != null) {
			callback.onProgress("Connecting to " + info.getServerText());
		}
		MongoClient client;
		try {
			// The driver signals bad settings, such as a malformed connection string, with runtime
			// exceptions, so any of them here becomes an "Invalid connection settings" error.
			MongoClientSettings settings = MongoClientSettings.builder()
					.applyConnectionString(new ConnectionString(info.toConnectionString()))
					.readPreference(ReadPreferences.toReadPreference(info))
					.applyToClusterSettings(b -> b.serverSelectionTimeout(info.getTimeoutMillis(), TimeUnit.MILLISECONDS))
					.applicationName(Strings.isNullOrEmpty(info.getName()) ? "desktop client" : "desktop client: " + info.getName())
					.build();
			client = MongoClients.create(settings);
		} catch (RuntimeException e) {
			ConnectionException error = new ConnectionException("Invalid connection settings: " + e.getMessage(), e);
			if (callback != null) {
				callback.onFailed(error);
			}
			throw error;
		}
		Connection connection = new Connection(info, client);
		try {
			connection.open();
		} catch (ConnectionException e) {
			// The client was created but never handed out, so it is closed here or it would stay
			// open.
			client.close();
			if (callback != null) {
				callback.onFailed(e);
			}
			throw e;
		}
		if (options != null && options.isReadOnly()) {
			// Read-only is set only after a successful open, and it changes the caller's own
			// object.
			info.setReadOnly(true);
		}
		// Registered before the callback runs, so the callback already finds it among the open
		// connections.
		manager.opened(connection);
		if (callback != null) {
			callback.onConnected(connection);
		}
		return connection;
	}
}
