/*
 * Handles a click on the toolbar's map-reduce icon by logging it under the MAPREDUCE action id and
 * then calling refreshCurrentTab on the shared application window.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the map-reduce tab for the active tab's or the tree's selection.
 */
class MapReduceListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.MAPREDUCE.getId());
		GlobalToolBar.appWindow.refreshCurrentTab();
	}
}
