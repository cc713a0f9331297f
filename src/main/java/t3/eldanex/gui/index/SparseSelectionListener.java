/*
 * Warns, when the sparse box is checked and the parent tab reports its advanced option available,
 * that sparse and partial indices cannot be combined, then applies this tab's state to the parent
 * tab. The warning does not undo the selection, so the box stays checked.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class SparseSelectionListener extends SelectionAdapter {

    final IndexFieldsTab owner;
    SparseSelectionListener(IndexFieldsTab owner1) {
        super();
        owner = owner1;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        if( owner.sparseButton.getSelection() && owner.parentIndexTab.isAdvancedAvailable() ) {
            MessageDialogs.showWarning(owner.getShell(), "Sparse Index", 
            "You also have the \"partial index\" option selected.\n\n" +
            "Please note that you cannot combine sparse and partial indices.");
        }

        owner.applyParentState(owner.parentIndexTab);
    }
}
