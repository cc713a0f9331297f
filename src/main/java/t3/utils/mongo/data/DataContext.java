/*
 * Bundles the tab area's context, the connection manager and a shell supplier for window-level
 * data work; it keeps no other state.
 */
package t3.utils.mongo.data;

import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.tabs.TabContext;

/**
 * Where data work of the window happens: the tab area's context (the active tab's connection,
 * database and collection), the connections and the shell for dialogs.
 */
public class DataContext {
	private final TabContext tabContext;
	private final ConnectionManager connectionManager;
	/**
	 * A supplier that is asked on every getShell call, so callers get the shell current at that
	 * moment rather than one fixed at construction.
	 */
	private final Supplier<Shell> shell;

	public DataContext(TabContext tabContext, ConnectionManager connectionManager, Supplier<Shell> shell) {
		this.tabContext = tabContext;
		this.connectionManager = connectionManager;
		this.shell = shell;
	}

	public TabContext getTabContext() {
		return tabContext;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public Shell getShell() {
		return shell.get();
	}

	/** The open connection with this id, or null. */
	public Connection findConnection(UUID id) {
		// Linear search in getConnections order; the first connection whose id equals the given
		// one wins.
		for (Connection connection : connectionManager.getConnections()) {
			if (connection.getId().equals(id)) {
				return connection;
			}
		}
		return null;
	}
}
