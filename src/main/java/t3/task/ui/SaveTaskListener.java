/*
 * Backs the "Save task" entry of the save pop-up menu; createIfNeeded is true, so an unnamed task
 * goes through Save As with the library offer.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveTaskListener extends SelectionAdapter {

    final TaskToolBar owner;

    SaveTaskListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        owner.taskController.save(true);
    }

}
