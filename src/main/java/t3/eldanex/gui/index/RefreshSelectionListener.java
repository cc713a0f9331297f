/*
 * Selection listener that has the parent index tab reactivate its stages and then refreshes the
 * fields tab.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {

    final IndexFieldsTab fieldsTab;

    RefreshSelectionListener( IndexFieldsTab fieldsTab ) {
        this.fieldsTab = fieldsTab;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        fieldsTab.parentIndexTab.activateStages();
        fieldsTab.refreshTab();
    }
}
