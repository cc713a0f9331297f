/*
 * Callbacks for tabs bound to a connection: one reports a collection renamed under a database
 * node, the other a switch of database or collection.
 */
package t3.utils;

import t3.utils.connman.Connection;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;

/** A tab that follows renames in the tree and changes of the databases it shows. */
public interface ConnectionChangeListener {
	void onCollectionRenamed(Connection connection, DatabaseNode database, DataSource collection, String newName);

	/** The database (and collection, unless null) changed. */
	void onConnectionChanged(Connection connection, String database, String collection);
}
