/*
 * Backs the Schedule item by calling TaskController.schedule, which may ask to save the task
 * before scheduling it.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ScheduleListener extends SelectionAdapter {

    final TaskToolBar owner;

    ScheduleListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        owner.taskController.schedule();
    }
}
