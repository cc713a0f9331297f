/*
 * Keeps one open connection per settings key in a process-wide singleton. A cached connection is
 * handed out while it is still connected; otherwise a new one is opened through the connection
 * manager's factory and stored under the same key.
 */
package t3.utils.connman.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionSettings;

/** Connections to single servers (shards, members) opened on the side, one per server, reused. */
public final class ConnectionPool {
	private static final ConnectionPool INSTANCE = new ConnectionPool();
	private final Map<String, Connection> connections = new ConcurrentHashMap<>();

	private ConnectionPool() {
	}

	public static ConnectionPool getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that two callers asking for the same server cannot both miss the cache and
	 * open two connections. A cached connection that no longer reports connected is replaced, not
	 * reused.
	 */
	public synchronized Connection connect(ConnectionSettings settings) throws ConnectionException {
		// Settings with the same id but a different connection string get separate entries.
		String key = settings.getId() + "@" + settings.toConnectionString();
		Connection connection = connections.get(key);
		if (connection != null && connection.isConnected()) {
			return connection;
		}
		// Only settings that are a ConnectionInfo can be opened; any other kind fails here, before
		// anything is cached.
		ConnectionInfo info = settings instanceof ConnectionInfo ? (ConnectionInfo) settings : null;
		if (info == null) {
			throw new ConnectionException("No connection settings for " + settings.getServerText());
		}
		connection = ConnectionManager.getInstance().getConnectionFactory().connect(info);
		connections.put(key, connection);
		return connection;
	}
}
