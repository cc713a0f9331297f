/*
 * Immutable value naming a collection by database, collection and the connection id it lives on;
 * each name has two getters returning the same field.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

/** A collection on a connection: database (schema), collection (source name), connection id. */
public class SourceDescriptor {

	private final String schema;
	private final String sourceName;
	private final UUID connectionId;

	public SourceDescriptor(String schema, String sourceName, UUID connectionId) {
		this.schema = schema;
		this.sourceName = sourceName;
		this.connectionId = connectionId;
	}

	public String getSchema() {
		return schema;
	}

	public String getSourceName() {
		return sourceName;
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public String getDatabaseName() {
		return schema;
	}

	public String getCollectionName() {
		return sourceName;
	}

	/**
	 * Both names must be non-null and not blank; the connection id is not checked.
	 */
	public boolean isComplete() {
		return schema != null && !schema.isBlank() && sourceName != null && !sourceName.isBlank();
	}

	@Override
	public String toString() {
		// Example: "shop.customers"; a null part prints as "null".
		return schema + "." + sourceName;
	}
}
