/*
 * Moves one row of the fields table by disposing it and recreating it at the target index with the
 * same two column texts and data, then pushes the new order into the parent's model and refreshes
 * the tab.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Moves a row of the index fields table. The row order is the key order of the index, so the
 * parent's model is updated afterwards.
 */
final class FieldRows {

	private FieldRows() {
	}

	/** Moves row from to position to (clamped to the table); the moved row stays selected. */
	static void move(IndexFieldsTab fieldsTab, int from, int to) {
		Table table = fieldsTab.fieldsTable;
		int count = table.getItemCount();
		if (from < 0 || from >= count) {
			return;
		}
		// An out-of-range target is clamped, e.g. to = 9 with 5 rows gives 4.
		int target = Math.max(0, Math.min(to, count - 1));
		if (target == from) {
			return;
		}
		TableItem source = table.getItem(from);
		String[] texts = { source.getText(0), source.getText(1) };
		Object data = source.getData();
		source.dispose();
		// The target indexes the list without the source, so moving row 1 to 3 in A,B,C,D,E gives
		// A,C,D,B,E.
		TableItem moved = new TableItem(table, SWT.NONE, target);
		moved.setText(texts);
		moved.setData(data);
		table.setSelection(target);
		fieldsTab.applyParentState(fieldsTab.parentIndexTab);
		fieldsTab.refreshTab();
	}
}
