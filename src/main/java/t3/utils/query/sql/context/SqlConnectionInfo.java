/*
 * Holds the target of an SQL editor's statements. The connection and database are fixed at
 * construction, while the collection name can be replaced later through its setter, so one
 * instance can follow the editor from collection to collection.
 */
package t3.utils.query.sql.context;

import t3.utils.connman.Connection;

/**
 * What an SQL editor runs against: the connection, the database and the collection last used.
 */
public class SqlConnectionInfo {

	private final Connection connection;
	private final String databaseName;
	private String collectionName;

	public SqlConnectionInfo(Connection connection, String databaseName, String collectionName) {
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

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
