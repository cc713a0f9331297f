/*
 * On a tab switch in the result folder, refreshes the query code panel only when the newly
 * selected tab holds that panel as its control; selecting any other tab does nothing.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Query Code tab was selected: it shows the code of the query run last.
 */
final class ResultsFolderSelectionListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	ResultsFolderSelectionListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.item instanceof CTabItem && ((CTabItem) e.item).getControl() == panel.queryCodePanel) {
			panel.queryCodePanel.refresh();
		}
	}
}
