/*
 * Forwards a click on the explain toolbar button to the panel; the event's contents are not used.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The SQL tab's toolbar button: calls explainStatement.
 */
final class ExplainButtonListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	ExplainButtonListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.explainStatement();
	}
}
