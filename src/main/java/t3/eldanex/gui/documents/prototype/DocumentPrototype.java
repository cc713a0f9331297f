/*
 * Immutable holder for what is needed to open one document: the connection, the database and
 * collection names, and the _id value. The fields are set once in the constructor and only read
 * back through getters.
 */
package t3.eldanex.gui.documents.prototype;

import t3.utils.connman.Connection;

/** A request to open one document, found by its _id, in a collection tab. */
public class DocumentPrototype {
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	/**
	 * Kept as Object because an _id can be of any BSON type.
	 */
	private final Object documentId;

	public DocumentPrototype(Connection connection, String databaseName, String collectionName, Object documentId) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.documentId = documentId;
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

	public Object getDocumentId() {
		return documentId;
	}
}
