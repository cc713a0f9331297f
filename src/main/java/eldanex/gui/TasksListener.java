/*
 * Logs the click under the TASKS toolbar id, then delegates to the window held in GlobalToolBar's
 * static field, which must be set before any click.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the tasks tab.
 */
class TasksListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.TASKS.getId());
		GlobalToolBar.appWindow.openTasksTab();
	}
}
