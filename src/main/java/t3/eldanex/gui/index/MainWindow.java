/*
 * Holds a collation sub tab's saved state as one entry: the editor's collation document serialized
 * to JSON, or an empty string when the editor has none. getCollation parses the entry back, so an
 * empty or missing entry gives null.
 */
package t3.eldanex.gui.index;

import java.util.Map;

import org.bson.Document;

import eldanex.gui.CollationEditor;
import t3.utils.state.SavedState;

/**
 * Saved state of a CollationSubTab (the name its file gives it): the collation shown in the
 * editor, as JSON text ("" for none). Rebuilt by CollationSubTab's restoring constructor.
 */
public class MainWindow extends SavedState {
	static final String COLLATION = "collation";

	public MainWindow() {
	}

	public MainWindow(Map<String, ?> values) {
		super(values);
	}

	@Override
	public String getType() {
		return "IndexCollationSubTab";
	}

	/** Takes the editor's current collation. */
	void setCollationEditor(CollationEditor editor) {
		// An editor with no document stores "".
		put(COLLATION, editor.getDocument().map(Document::toJson).orElse(""));
	}

	/** The saved collation, or null for none. */
	Document getCollation() {
		Object json = get(COLLATION);
		// Only a non-empty string is parsed; an absent entry or a value of another type gives
		// null.
		return json instanceof String && !((String) json).isEmpty() ? Document.parse((String) json) : null;
	}
}
