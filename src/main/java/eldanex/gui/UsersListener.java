/*
 * Logs the click under the USERS toolbar id, then asks the window held in GlobalToolBar's static
 * field to open the users tab for the selection.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the users tab for the selection.
 */
class UsersListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.USERS.getId());
		GlobalToolBar.appWindow.openUsersTabForSelection();
	}
}
