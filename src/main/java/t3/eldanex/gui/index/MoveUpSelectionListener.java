/*
 * Handles the move-up button by moving the selected row one place up through FieldRows.move.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Moves the selected field one row up (one place earlier in the index key). */
class MoveUpSelectionListener extends SelectionAdapter {
	final IndexFieldsTab fieldsTab;

	MoveUpSelectionListener(IndexFieldsTab fieldsTab) {
		this.fieldsTab = fieldsTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		int row = fieldsTab.fieldsTable.getSelectionIndex();
		// No selection gives -1 and the first row cannot go higher, so both are left alone.
		if (row > 0) {
			FieldRows.move(fieldsTab, row, row - 1);
		}
	}
}
