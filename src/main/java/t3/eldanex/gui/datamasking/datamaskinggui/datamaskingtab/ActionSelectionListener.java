/*
 * Forwards every selection on the widget to the host as a request to run the operation with
 * FieldOperation's id, ignoring the event's details.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {

    final OperationHost host;

    ActionSelectionListener(OperationHost host) {
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        host.runOperation(t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.FieldOperation.operationId);
    }
}
