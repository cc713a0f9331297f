/*
 * Immutable target of an operation; a null database or collection means nothing was chosen at that
 * level.
 */
package t3.utils;

import t3.utils.connman.Connection;

/** A connection with a database and collection to work on (any of them may be null). */
public class ConnectionSelection {
	public final Connection connection;
	public final String database;
	public final String collection;

	public ConnectionSelection(Connection connection, String database, String collection) {
		this.connection = connection;
		this.database = database;
		this.collection = collection;
	}
}
