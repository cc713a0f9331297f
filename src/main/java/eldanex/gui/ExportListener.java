/*
 * Handles a click on the global toolbar's export icon by logging the click under the export
 * action's id and then asking the shared application window to launch its export wizard.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: starts the export wizard.
 */
class ExportListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.EXPORT.getId());
		GlobalToolBar.appWindow.launchExportWizard();
	}
}
