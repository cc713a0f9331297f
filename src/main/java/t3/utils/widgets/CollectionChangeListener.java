/*
 * Callback interface; implementers receive the connection, the database, the renamed collection or
 * view, and its new name.
 */
package t3.utils.widgets;

import t3.utils.connman.Connection;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;

/** Told when a collection or view is renamed. */
public interface CollectionChangeListener {
	void onCollectionRenamed(Connection connection, DatabaseNode database, DataSource collection, String newName);
}
