package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Handler for the JSON subtab's validate button. isValid returns true when the JSON is invalid,
 * after it has shown its own error dialog. So the confirmation appears only on success.
 */
class JsonValidateListener extends SelectionAdapter {
    // instance fields
    final IndexJsonSubTab
        jsonTab;

    // construction
    JsonValidateListener(IndexJsonSubTab jsonTab) {
        this.jsonTab =jsonTab;
    }

    /**
     * Sent when the selection occurs in the control.
     *
     * @param e an event containing information about the selection
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!jsonTab.hasErrors())
            MessageDialogs.showInformation(
                jsonTab.getShell(),
                "JSON Validation",
                "JSON OK!"
            );
    }
}
