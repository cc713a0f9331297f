/*
 * Handles the main run item: it logs a usage event with the task type and the run label, then asks
 * the controller to run.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.usage.UsageLogger;

class RunTaskListener extends SelectionAdapter {

    final String label;
    final TaskToolBar owner;

    RunTaskListener(TaskToolBar owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        // True marks a full run; logging comes first, so a run that fails validation or runEnabled
        // is still recorded.
        UsageLogger.INSTANCE.logRunTaskUnits(owner.taskController.getConfiguration().getType(), label, true);
        owner.taskController.run();
    }
}
