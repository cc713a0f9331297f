/*
 * Handles a click on the toolbar's reschema icon by logging it and asking the shared application
 * window to run the RESCHEMA task type on the current selection.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.task.ui.ItemType;
import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the reschema tab for the selection.
 */
class ReschemaListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.RESCHEMA.getId());
		GlobalToolBar.appWindow.runTaskFromSelection(ItemType.RESCHEMA);
	}
}
