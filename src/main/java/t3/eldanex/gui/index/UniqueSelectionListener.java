/*
 * Responds to the unique check box by applying this tab's state to the parent index tab and then
 * calling notifyChanged, in that order.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UniqueSelectionListener extends SelectionAdapter {


    final IndexFieldsTab owner;
    UniqueSelectionListener(IndexFieldsTab owner1) {
        super();
        owner = owner1;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.applyParentState(owner.parentIndexTab);
        owner.notifyChanged();
    }
}
