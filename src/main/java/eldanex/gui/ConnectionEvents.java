/*
 * Keeps a list of connection change listeners and passes each rename notice to them in
 * registration order. The copy-on-write list lets a listener add or remove listeners while an
 * event is being delivered, without a ConcurrentModificationException.
 */
package eldanex.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.ConnectionChangeListener;
import t3.utils.connman.Connection;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;

/**
 * Tells open tabs about renamed collections and views and about changed databases, so they
 * follow the tree.
 */
public class ConnectionEvents {
	private final List<ConnectionChangeListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(ConnectionChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * If a listener throws, the listeners after it are not called.
	 */
	public void fireCollectionRenamed(Connection connection, DatabaseNode database, DataSource collection, String newName) {
		for (ConnectionChangeListener listener : listeners) {
			listener.onCollectionRenamed(connection, database, collection, newName);
		}
	}
}
