/*
 * Backs the "Save task as" item by starting the controller's Save As flow.
 */
package t3.task.ui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveTaskAsListener extends SelectionAdapter {

    final TaskToolBar owner;

    SaveTaskAsListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        // Always offers library creation after saving, and pre-fills the name dialog only when the
        // task already has a non-empty name.
        owner.taskController.saveAs(true, StringUtils.isNotEmpty(owner.taskController.getTaskName()));
    }
}
