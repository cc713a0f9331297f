/*
 * Bundles the tab context, the connection manager and a shell supplier, so schema features can be
 * handed one object.
 */
package t3.eldanex.gui.schema;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.ConnectionManager;
import t3.utils.tabs.TabContext;

/**
 * What the schema features share: the tab context they open tabs in, the connection manager and
 * the main shell (looked up on each use, as the window may be rebuilt).
 */
public class SchemaTools {
	private final TabContext tabContext;
	private final ConnectionManager connectionManager;
	private final Supplier<Shell> shell;

	public SchemaTools(TabContext tabContext, ConnectionManager connectionManager, Supplier<Shell> shell) {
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
		// Calls the supplier on every use instead of keeping a Shell, so callers get whatever
		// shell it returns at that moment.
		return shell.get();
	}
}
