package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Checkbox handler. It syncs the dependent controls and warns about the sparse option when the box
 * is checked and the parent's isSparse returns true. It then pushes the state to the parent
 * model.
 */
class PartialCheckListener extends SelectionAdapter
{
    // object fields
    final PartialIndexOptionsSubTab
        partialTab;
    // construction
    PartialCheckListener(PartialIndexOptionsSubTab partialTab)
    {
	this.partialTab =partialTab;
    }

    /**
     * Sent when the selection occurs in the control.
     *
     * @param e an event containing information about the selection
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
	partialTab.setCheckedState(
            partialTab.createPartialCheckbox.getSelection());
	if (
            partialTab.createPartialCheckbox.getSelection()
            &&
            partialTab.parentIndexTab.isSparse()
        ) {
            MessageDialogs.showWarning(
        	partialTab.getShell(),
        	"Partial Index",
        	"You also have the \"sparse\" option selected.\n\n" +
                "Please note that you cannot combine sparse and partial indices."
            );
	}
	// Runs after setCheckedState, so saveTo sees the new checkbox selection.
	partialTab.applyParentState( partialTab.parentIndexTab);
	partialTab.stateChanged();
    }
}
