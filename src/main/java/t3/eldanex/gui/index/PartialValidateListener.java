package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Handler for the filter's validate button.
 */
class PartialValidateListener extends SelectionAdapter
{
    // object fields
    final PartialIndexOptionsSubTab
        partialTab;
    // construction
    PartialValidateListener(PartialIndexOptionsSubTab partialTab)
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
        // hasErrors returns true when the filter is invalid, after its error dialog has been shown.
        // Focus then goes back to the editor; otherwise a success message appears.
        if (partialTab.hasErrors())
            partialTab.filterEditor.setFocus();
        else
            MessageDialogs.showInformation(
                partialTab.getShell(),
                "JSON Validation",
                "Partial filter expression is valid"
            );
    }
}
