/*
 * Receives the old and new connection after a refresh. It looks up the wanted node again in the
 * rebuilt tree by its names, because the node held belongs to the old tree.
 */
package t3.eldanex.mongodb.app;

import java.util.HashSet;
import java.util.function.BiConsumer;

import eldanex.gui.DataSession;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;

/**
 * Called on the UI thread when a connection was refreshed to reveal a node: the new connection's
 * node replaces the old one (open paths expanded again), then the node matching the one asked
 * for (same database, same item name) is shown and selected in the new tree.
 */
class RevealNodeTask implements BiConsumer<Connection, Connection> {
	final AppController owner;
	final HashSet openNodePaths;
	final Object node;

	RevealNodeTask(final AppController owner, final HashSet openNodePaths, final Object node) {
		this.owner = owner;
		this.openNodePaths = openNodePaths;
		this.node = node;
	}

	@Override
	public void accept(Connection oldConnection, Connection newConnection) {
		if (owner.appWindow.getShell().isDisposed()) {
			return;
		}
		// The node goes in the place where RefreshNodesTask passes its active node.
		owner.replaceConnection(oldConnection, newConnection, openNodePaths, node);
		// A null new connection leaves no tree to search, so only the replacement is done.
		if (newConnection == null) {
			return;
		}
		DataSession session = owner.appWindow.getTabState();
		// Node types other than the three below get only the replacement.
		if (node instanceof DataSource) {
			DataSource source = (DataSource) node;
			// A collection or view is found through its database name, then selected by its own
			// name.
			session.selectNode(newConnection, session.findDatabaseNode(newConnection, source.getDatabaseName()), source, source.getName());
		} else if (node instanceof DatabaseNode) {
			DatabaseNode database = session.findDatabaseNode(newConnection, ((DatabaseNode) node).getName());
			// A database that no longer exists in the new tree is simply not revealed; the same
			// holds for the connection node below.
			if (database != null) {
				session.reveal(database, true);
			}
		} else if (node instanceof ConnectionNode) {
			ConnectionNode connectionNode = session.findConnectionNode(newConnection);
			if (connectionNode != null) {
				session.reveal(connectionNode, true);
			}
		}
	}
}
