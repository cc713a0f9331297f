/*
 * Calls updateToolbarImages whenever the editor's selection changes, so the run and explain
 * buttons switch between the selection and the statement.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Follows the editor's selection: the run and explain buttons act on the selection when there
 * is one.
 */
final class EditorSelectionListener extends SelectionAdapter {

	private final SqlTabPanel panel;

	EditorSelectionListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.updateToolbarImages();
	}
}
