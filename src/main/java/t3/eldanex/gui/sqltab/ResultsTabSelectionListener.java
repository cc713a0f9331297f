/*
 * Sets the panel's focusArea to RESULTS_TAB whenever a result tab is selected; it is the same
 * field that the result folder's focus listener sets.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.FocusArea;

/**
 * A result tab was chosen: tab navigation now moves between the result tabs.
 */
final class ResultsTabSelectionListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	ResultsTabSelectionListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.focusArea = FocusArea.RESULTS_TAB;
	}
}
