/*
 * Holds the tab context and a shell supplier for the index features; getShell calls the supplier
 * on every use, so it returns whatever shell the supplier currently yields.
 */
package t3.eldanex.gui.indexmanager.ui.tools;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.utils.tabs.TabContext;

/**
 * What the index features share: the tab context they open tabs in and the main shell (looked up
 * on each use).
 */
public class IndexTools {
	private final TabContext tabContext;
	private final Supplier<Shell> shell;

	public IndexTools(TabContext tabContext, Supplier<Shell> shell) {
		this.tabContext = tabContext;
		this.shell = shell;
	}

	public TabContext getTabContext() {
		return tabContext;
	}

	public Shell getShell() {
		return shell.get();
	}
}
