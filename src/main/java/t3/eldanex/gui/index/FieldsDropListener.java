/*
 * Handles drops onto the fields table. Text that starts with the shuffle prefix carries a source
 * row number, and that row moves to the drop row through FieldRows.move. Any other text is split
 * into lines, and each new, non-blank name is inserted as an ascending field, with consecutive
 * lines landing one after another. Drops are ignored while the table is disabled or the data is
 * not a string.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import t3.eldanex.gui.index.types.IndexFieldType;

/**
 * Drops on the fields table: a row dragged within the table ("$3T_shuffle$" + row, from
 * ShuffleDragSourceListener) moves to the row it is dropped on; other text adds one ascending
 * field per line there.
 */
class FieldsDropListener extends DropTargetAdapter {
	private static final String SHUFFLE = "$3T_shuffle$";

	final IndexFieldsTab fieldsTab;
	final TableViewer viewer;

	FieldsDropListener(IndexFieldsTab fieldsTab, TableViewer viewer) {
		this.fieldsTab = fieldsTab;
		this.viewer = viewer;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		if (event.detail == DND.DROP_DEFAULT) {
			// A default operation becomes copy when the source offers copy, otherwise move.
			event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_MOVE;
		}
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!(event.data instanceof String) || !viewer.getTable().isEnabled()) {
			return;
		}
		String text = (String) event.data;
		Table table = viewer.getTable();
		// Dropping where no row is under the pointer gives the row count, so new fields are
		// appended.
		int row = event.item instanceof TableItem ? table.indexOf((TableItem) event.item) : table.getItemCount();
		if (text.startsWith(SHUFFLE)) {
			try {
				// A number outside the table is ignored by the range check in move; text after the
				// prefix that is not a number ends in the catch.
				FieldRows.move(fieldsTab, Integer.parseInt(text.substring(SHUFFLE.length())), row);
			} catch (NumberFormatException e) {
				// not a row of this table
			}
			return;
		}
		for (String line : text.split("\\R")) {
			String name = line.trim();
			// Blank lines and names already in the table are skipped, so dropping the same list
			// twice adds nothing.
			if (!name.isEmpty() && fieldsTab.findItem(name) == null) {
				// Math.min keeps the index inside the table, and row only advances after an
				// insert, so three names dropped on row 1 land at rows 1, 2 and 3 in their order.
				fieldsTab.insertField(name, IndexFieldType.ASCENDING.getDescription(), Math.min(row, table.getItemCount()));
				row++;
			}
		}
		fieldsTab.refreshTab();
	}
}
