/*
 * Handles the save toolbar item. The arrow part opens the save menu below the item; a click on the
 * button saves as a query, or saves to a file when the bookmark manager feature is off.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * The save button: its arrow shows the save menu; the button saves the query (or the file
 * without the saved query manager).
 */
final class SaveButtonListener extends SelectionAdapter {

	private final SqlTabPanel panel;
	private final ToolBar toolBar;
	private final Menu menu;

	SaveButtonListener(SqlTabPanel panel, ToolBar toolBar, Menu menu) {
		this.panel = panel;
		this.toolBar = toolBar;
		this.menu = menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.detail == SWT.ARROW) {
			DropDownMenus.showBelow(toolBar, (ToolItem) e.widget, menu);
		} else if (FeatureGate.isEnabled(Feature.HISTORY_BOOKMARK_MANAGER)) {
			panel.saveQuery();
		} else {
			panel.saveFile();
		}
	}
}
