/*
 * Handles the disposal of a server status charts view. A non-null shard is logged at debug level.
 * The owner's menu actions are recomputed only while the owner says it is active.
 */
package eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.shard.ShardServer;

/**
 * When a server status charts view closes, the window's menu actions follow the tab shown next. A dedicated
 * shard connection stays in the connection pool for the next view of that shard.
 */
class ServerStatusChartsListener implements DisposeListener {
	final ConnectionTreeActions owner;
	final Connection connection;
	final ShardServer shardServer;

	ServerStatusChartsListener(ConnectionTreeActions owner, Connection connection, ShardServer shardServer) {
		this.owner = owner;
		this.connection = connection;
		this.shardServer = shardServer;
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		if (shardServer != null) {
			Logger.debug("Closed the server status charts of shard {}", shardServer);
		}
		// When isActive is false, the close leaves the owner's actions untouched and updateActions
		// is not called.
		if (owner.isActive()) {
			owner.updateActions();
		}
	}
}
