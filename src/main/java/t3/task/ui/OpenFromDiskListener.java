/*
 * Connects the toolbar's open-from-disk item to the controller, which runs whatever open action
 * its builder supplied.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenFromDiskListener extends SelectionAdapter {

    final TaskToolBar owner;

    OpenFromDiskListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        owner.taskController.openFromDisk();
    }

}
