/*
 * Names what an export reads by saved connection id, database and an optional collection or view.
 */
package t3.utils.export.items;

import java.util.UUID;

/** Something the jobs read from: a collection or view of a saved connection. */
public interface ExportItem {

	/** The saved connection's id. */
	UUID getConnectionId();

	String getDatabaseName();

	/** The collection or view name (null for a whole database). */
	String getCollectionName();
}
