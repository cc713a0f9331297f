/*
 * Button handler for the fields tab that removes the selected field and then refreshes the tab to
 * show the change.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/* Removes the selected field when selected */
class RemoveFieldButtonListener extends SelectionAdapter {
    final IndexFieldsTab fieldsTab;

    RemoveFieldButtonListener( IndexFieldsTab fieldsTab ) {
        this.fieldsTab = fieldsTab;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        // Removal comes first so the refresh shows the shorter field list.
        fieldsTab.removeSelectedField();
        fieldsTab.refreshTab();
    }
}
