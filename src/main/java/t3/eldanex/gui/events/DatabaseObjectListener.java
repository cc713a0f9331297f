/*
 * Single-method callback, so it can be given as a lambda; it is called with the connection,
 * database and changed object.
 */
package t3.eldanex.gui.events;

import t3.utils.connman.Connection;

/**
 * Told when a database object changed on a connection: a collection or view (collectionOrView
 * null: the whole database).
 */
public interface DatabaseObjectListener {
	void onTargetChanged(Connection connection, String database, String collectionOrView);
}
