/*
 * Starts the controller's task-loading flow, TaskController.load, when the toolbar's load item is
 * selected.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LoadTaskListener extends SelectionAdapter {

    final TaskToolBar owner;

    LoadTaskListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        owner.taskController.load();
    }

}
