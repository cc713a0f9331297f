/*
 * Captures the tree state from before a refresh and applies it once the refresh hands over the old
 * and new connection.
 */
package t3.eldanex.mongodb.app;

import java.util.HashSet;
import java.util.function.BiConsumer;

import t3.utils.connman.Connection;

/**
 * Called on the UI thread when a connection was refreshed: puts the new connection's node in
 * place of the old one, expanding again the paths that were open and selecting the active node.
 */
class RefreshNodesTask implements BiConsumer<Connection, Connection> {
	final AppController owner;
	/**
	 * The open paths and active node are captured at construction, so they describe the tree as it
	 * was before the refresh started.
	 */
	final HashSet openNodePaths;
	final Object activeNode;

	RefreshNodesTask(final AppController owner, final HashSet openNodePaths, final Object activeNode) {
		this.owner = owner;
		this.openNodePaths = openNodePaths;
		this.activeNode = activeNode;
	}

	@Override
	public void accept(Connection oldConnection, Connection newConnection) {
		// Once the window is closed there is no tree left to rebuild.
		if (owner.appWindow.getShell().isDisposed()) {
			return;
		}
		owner.replaceConnection(oldConnection, newConnection, openNodePaths, activeNode);
	}
}
