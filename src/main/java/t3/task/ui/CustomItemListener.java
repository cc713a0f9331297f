/*
 * Forwards a selection on a custom toolbar item to the Consumer held by its ToolItemSpec, passing
 * the SWT event through unchanged.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CustomItemListener extends SelectionAdapter {

    final ToolItemSpec spec;
    final TaskToolBar owner;

    CustomItemListener(TaskToolBar owner, ToolItemSpec spec) {
        this.owner = owner;
        this.spec = spec;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        spec.action.accept(se);
    }
}
