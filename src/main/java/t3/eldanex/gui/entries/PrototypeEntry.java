/*
 * Immutable holder for opening a collection tab: the connection plus the database and collection
 * names, set once in the constructor and only read back.
 */
package t3.eldanex.gui.entries;

import t3.utils.connman.Connection;

/** A request to open a collection tab on a connection's database and collection. */
public class PrototypeEntry {
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;

	public PrototypeEntry(Connection connection, String databaseName, String collectionName) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
