/*
 * Calls updateToolbarImages on every edit of the SQL text, so the run and explain buttons follow
 * the current text.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * The SQL text changed: the run and explain buttons follow (statement or selection).
 */
final class EditorDocumentListener implements ModifyListener {

	private final SqlTabPanel panel;

	EditorDocumentListener(SqlTabPanel panel) {
		this.panel = panel;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		panel.updateToolbarImages();
	}
}
