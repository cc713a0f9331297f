/*
 * Points an export at a whole database of a saved connection, holding the connection id and the
 * database name; the collection name is always null, which ExportItem defines as the whole
 * database.
 */
package t3.utils.export.items;

import java.util.UUID;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/** A whole database of a saved connection as an export item. */
public class DatabaseExportItem implements ExportItem {

	private final UUID connectionId;
	private final String database;

	public DatabaseExportItem(UUID connectionId, String database) {
		this.connectionId = connectionId;
		this.database = database;
	}

	@Override
	public UUID getConnectionId() {
		return connectionId;
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return null;
	}

	/** The saved connection (server) the database is on, or null. */
	public ConnectionInfo getServer() {
		// Looked up in the connection manager on every call rather than held in a field.
		return ConnectionManager.getInstance().getConnection(connectionId);
	}
}
