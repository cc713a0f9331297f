/*
 * Pairs a connection with the name of the database that a unit of work targets, and reports
 * whether that pair can still be used.
 */
package t3.utils.connman.session;

import t3.utils.connman.Connection;

/** Work on one database of a connection (what a tab runs its commands in). */
public class Session {
	private final Connection connection;
	private final String database;

	public Session(Connection connection, String database) {
		this.connection = connection;
		this.database = database;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDatabase() {
		return database;
	}

	public boolean isOpen() {
		// False for a session built without a connection as well as for one whose connection has
		// closed.
		return connection != null && connection.isConnected();
	}
}
