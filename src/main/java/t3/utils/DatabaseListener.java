package t3.utils;

import t3.utils.connman.Connection;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;

/**
 * A tab that follows changes of the database and collection it shows.
 */
public interface DatabaseListener {

	/** A collection (or view) of the database was renamed to newName. */
	void onCollectionRenamed(Connection conn, DatabaseNode parentNode, DataSource source, String newName);

	/** The database (and collection, when not null) changed. */
	void onDatabaseChanged(Connection conn, String databaseName, String collectionName);
}
