/*
 * Toolbar click handler: it logs the compare click for usage, then starts compare and sync on the
 * application window's current selection.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens data compare for the selection.
 */
class CompareListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.COMPARE.getId());
		GlobalToolBar.appWindow.compareAndSyncSelection();
	}
}
