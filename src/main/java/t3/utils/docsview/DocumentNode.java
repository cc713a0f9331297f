/*
 * Holds a titled document and, optionally, the connection, database and collection it came from.
 * None of the fields change after construction, so the node can be passed around freely; null
 * origin fields mean the source is unknown.
 */
package t3.utils.docsview;

import org.bson.Document;

import t3.utils.connman.Connection;

/** A document to show, with where it comes from (connection, database, collection; may be null). */
public class DocumentNode {
	private final String title;
	private final Document document;
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;

	public DocumentNode(String title, Document document) {
		// For documents with no known origin: connection, database and collection are all null.
		this(title, document, null, null, null);
	}

	public DocumentNode(String title, Document document, Connection connection, String databaseName, String collectionName) {
		this.title = title;
		this.document = document;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public String getTitle() {
		return title;
	}

	public Document getDocument() {
		return document;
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
