/*
 * Root node of a field tree, built from a SOURCE column whose child columns become scanned nodes,
 * plus a flag telling whether the source can be read. create and fromMap both start from an empty
 * root named after the source and then load field settings from a map, which lets a tree be copied
 * from a unit or restored from saved data.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlType2;

/** The root of a unit's field tree: the source collection, with a node per scanned field. */
public class SourceNode extends FieldNode {

	private boolean valid = true;

	public SourceNode(SqlColumn root) {
		super(null, root, false);
		for (SqlColumn child : root.getChildren()) {
			// Each child column of the given root becomes a scanned node under this root.
			scanned(this, child);
		}
	}

	/** A root named after the source holding a copy of the tree's current fields and rules. */
	public static SourceNode create(MaskingContext tree, String sourceName) {
		SourceNode root = new SourceNode(new SqlColumn(null, sourceName, SqlType2.SOURCE));
		SourceNode current = tree.getRoot();
		if (current != null) {
			// Settings are copied through the current root's map form; a unit without a root
			// yields a tree with no fields.
			root.readSettings(current.toMap());
		}
		return root;
	}

	static SourceNode fromMap(Map<?, ?> map) {
		// String.valueOf turns a missing name into the text "null" rather than failing.
		SourceNode root = new SourceNode(new SqlColumn(null, String.valueOf(map.get("name")), SqlType2.SOURCE));
		root.readSettings(map);
		return root;
	}

	/** Whether the source can be read (its connection is set). */
	public boolean isValid() {
		return valid;
	}

	public void markValid() {
		valid = true;
	}

	public void markInvalid() {
		valid = false;
	}
}
