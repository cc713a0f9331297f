/*
 * Handles a click on the toolbar's roles icon by logging it and asking the shared application
 * window to open the roles tab for the selection.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the roles tab for the selection.
 */
class RolesListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.ROLES.getId());
		GlobalToolBar.appWindow.openRolesTabForSelection();
	}
}
