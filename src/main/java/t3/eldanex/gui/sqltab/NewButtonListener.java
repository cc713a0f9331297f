/*
 * Forwards a click on the new toolbar button to the panel; the event's contents are not used.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The SQL tab's toolbar button: calls newScript.
 */
final class NewButtonListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	NewButtonListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.newScript();
	}
}
