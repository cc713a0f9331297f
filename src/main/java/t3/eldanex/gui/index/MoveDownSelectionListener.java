/*
 * Handles the move-down button by moving the selected row one place down through FieldRows.move.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Moves the selected field one row down (one place later in the index key). */
class MoveDownSelectionListener extends SelectionAdapter {
	final IndexFieldsTab fieldsTab;

	MoveDownSelectionListener(IndexFieldsTab fieldsTab) {
		this.fieldsTab = fieldsTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		int row = fieldsTab.fieldsTable.getSelectionIndex();
		// No selection (-1) and the last row are skipped; e.g. with 3 rows only rows 0 and 1 can
		// move down.
		if (row >= 0 && row < fieldsTab.fieldsTable.getItemCount() - 1) {
			FieldRows.move(fieldsTab, row, row + 1);
		}
	}
}
