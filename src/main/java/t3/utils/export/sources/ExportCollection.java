/*
 * Identifies one collection by three keys, the connection id, the database name and the collection
 * name, and presents it as an ExportSource. Every label resolves the connection id through the
 * ConnectionManager singleton when asked, so an unknown id shows placeholder text instead of
 * failing. toMap writes the three keys plus the type name. equals and hashCode use only the three
 * keys and the exact class, so a subclass instance never equals a plain collection with the same
 * names.
 */
package t3.utils.export.sources;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.StyleUtils;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceType;

/** A collection of a saved connection as a job source. */
public class ExportCollection implements ExportSource {

	/**
	 * May be null; isValid then returns false and getRootName shows the not-found text.
	 */
	private final UUID connectionId;
	private final String database;
	private final String collection;

	public ExportCollection(Connection connection, String database, String collection) {
		this(connection.getUuid(), database, collection);
	}

	public ExportCollection(UUID connectionId, String database, String collection) {
		this.connectionId = connectionId;
		this.database = database;
		this.collection = collection;
	}

	@Override
	public ExportSourceType getType() {
		return ExportSourceType.COLLECTION;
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
		return collection;
	}

	@Override
	public boolean isValid() {
		// Valid only when the database and collection are non-empty and the connection id is still
		// known to the ConnectionManager; the lookup runs again on every call.
		return connectionId != null && database != null && !database.isEmpty() && collection != null
				&& !collection.isEmpty() && ConnectionManager.getInstance().getConnection(connectionId) != null;
	}

	@Override
	public String getRootName() {
		// A null id skips the lookup and is reported the same way as an id the manager does not
		// know.
		ConnectionInfo info = connectionId == null ? null : ConnectionManager.getInstance().getConnection(connectionId);
		return info == null ? "<Connection not found>" : info.getDisplayName();
	}

	@Override
	public String getFirstLevelName() {
		return database;
	}

	@Override
	public String getSecondLevelName() {
		return collection;
	}

	@Override
	public String getFirstLevelStyle() {
		return null;
	}

	@Override
	public String getSecondLevelStyle() {
		return null;
	}

	@Override
	public StyledString getStyledLabel() {
		// A null collection gives an empty main part, but a null database prints as the word null
		// in the qualifier; e.g. orders (shop @ Local).
		StyledString label = new StyledString(collection == null ? "" : collection);
		label.append(" (" + database + " @ " + getRootName() + ")", StyleUtils.styler("qualifier"));
		return label;
	}

	@Override
	public Map toMap() {
		Map map = new HashMap<>();
		map.put("type", getType().name());
		// The UUID is stored as its string form, so every value in the map is a string or null.
		map.put("connectionId", connectionId == null ? null : connectionId.toString());
		map.put("database", database);
		map.put("collection", collection);
		return map;
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so an ExportView never equals an ExportCollection with
		// the same three keys.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ExportCollection c = (ExportCollection) o;
		return Objects.equals(connectionId, c.connectionId) && Objects.equals(database, c.database)
				&& Objects.equals(collection, c.collection);
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectionId, database, collection);
	}

	@Override
	public String toString() {
		// Lists show this text as database.collection, followed by " @ " and the root name.
		return database + "." + collection;
	}
}
