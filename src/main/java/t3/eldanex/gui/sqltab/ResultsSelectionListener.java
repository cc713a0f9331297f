/*
 * Calls renderResult only when the selected item is the panel's resultTab itself, compared by
 * identity, so building the results waits until that tab is shown.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Result tab was selected: the last run's results are built now if they were not yet.
 */
final class ResultsSelectionListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	ResultsSelectionListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.item == panel.resultTab) {
			panel.renderResult();
		}
	}
}
