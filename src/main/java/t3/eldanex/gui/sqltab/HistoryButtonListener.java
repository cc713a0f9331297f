/*
 * Forwards a click on the history toolbar button to the panel; the event's contents are not used.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The SQL tab's toolbar button: calls openHistory.
 */
final class HistoryButtonListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	HistoryButtonListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.openHistory();
	}
}
