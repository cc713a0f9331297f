/*
 * Handles the expire check box: the seconds field is enabled only while the box is checked, and
 * then parent state is applied and the change announced.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExpireSelectionListener extends SelectionAdapter {

    final IndexFieldsTab owner;
    ExpireSelectionListener(IndexFieldsTab owner1) {
        super();
        owner = owner1;
    }

    
    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.expireSecondsText.setEnabled(owner.expireButton.getSelection());
        owner.applyParentState(owner.parentIndexTab);
        owner.notifyChanged();       
    }
}
