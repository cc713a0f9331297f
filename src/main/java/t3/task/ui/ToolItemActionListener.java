/*
 * Runs an extra toolbar item's action when it is selected, passing the SWT event; a spec whose
 * action is null gives an item that does nothing.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToolItemActionListener extends SelectionAdapter {

    final ToolItemSpec spec;
    final TaskToolBar owner;

    ToolItemActionListener(TaskToolBar owner, ToolItemSpec spec) {
        this.owner = owner;
        this.spec = spec;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        if (spec.action != null) {
            spec.action.accept(se);
        }
    }
}
