/*
 * Writes RESULTS_TAB straight into the panel's package-visible focusArea field each time the
 * result folder gains focus.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.FocusArea;

/**
 * The result folder got the focus: tab navigation now moves between result tabs.
 */
final class ResultsFocusListener extends FocusAdapter {

	private final SqlTabPanel panel;

	ResultsFocusListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void focusGained(FocusEvent e) {
		panel.focusArea = FocusArea.RESULTS_TAB;
	}
}
