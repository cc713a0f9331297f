/*
 * Edits a script in one text area and turns it into a new ResourceSharePayload stamped with the
 * current time.
 */
package t3.utils.bookmark.ui.dialog.editor;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.store.QueryBookmark;

/** Page for an IntelliShell script: the script text. */
public class ScriptQueryEditor implements QueryEditor {

	private final Text script;

	public ScriptQueryEditor(Composite page, ResourceSharePayload initial) {
		script = QueryEditor.textArea(page, "Script:", initial.getScript(), 300);
	}

	@Override
	public QueryBookmark createQuery() {
		// Whitespace-only text counts as empty, but a script that passes is stored untrimmed,
		// exactly as typed.
		if (script.getText().isBlank())
			throw new IllegalArgumentException("The script is empty.");
		return new ResourceSharePayload(script.getText(), Instant.now());
	}
}
