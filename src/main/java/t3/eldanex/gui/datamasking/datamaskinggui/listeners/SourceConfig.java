/*
 * Immutable value naming a collection by connection id, database and collection, created only
 * through of. Its display and string forms join database and collection with a dot: schema "shop"
 * and source "people" give "shop.people".
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import java.util.UUID;

/** A collection picked as a unit's source: connection id, database (schema), collection. */
public final class SourceConfig {

	/**
	 * Null when the dialog that built it had no current choice.
	 */
	private final UUID connectionId;
	private final String schema;
	private final String sourceName;

	private SourceConfig(UUID connectionId, String schema, String sourceName) {
		this.connectionId = connectionId;
		this.schema = schema;
		this.sourceName = sourceName;
	}

	public static SourceConfig of(UUID connectionId, String schema, String sourceName) {
		return new SourceConfig(connectionId, schema, sourceName);
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public String getSchema() {
		return schema;
	}

	public String getSourceName() {
		return sourceName;
	}

	/** "shop.people". */
	public String getDisplayName() {
		return schema + "." + sourceName;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
