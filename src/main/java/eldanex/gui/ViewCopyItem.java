/*
 * An immutable pair of a source view and the name it gets in the target. Neither value is checked.
 */
package eldanex.gui;

import t3.utils.conntree.SchemaSource;

/** One view of a copy and the name it gets in the target database. */
final class ViewCopyItem {
	final SchemaSource view;
	final String targetName;

	ViewCopyItem(SchemaSource view, String targetName) {
		this.view = view;
		this.targetName = targetName;
	}
}
