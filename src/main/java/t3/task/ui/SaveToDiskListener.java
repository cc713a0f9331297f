/*
 * Backs the "Save to disk" menu entry by running the controller's save-to-disk action, which the
 * builder supplied.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveToDiskListener extends SelectionAdapter {

    final TaskToolBar owner;

    SaveToDiskListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        owner.taskController.saveToDisk();
    }

}
