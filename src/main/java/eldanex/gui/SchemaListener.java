/*
 * Handles a click on the toolbar's schema icon by logging it under the SCHEMA action id and asking
 * the shared application window to open its schema explorer.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: opens the schema explorer for the selected collection or view.
 */
class SchemaListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.SCHEMA.getId());
		GlobalToolBar.appWindow.openSchemaExplorer();
	}
}
