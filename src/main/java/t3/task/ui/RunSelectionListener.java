/*
 * Handles the run-selection item: it logs a usage event with the task type and the item's label,
 * then asks the controller to run the selection.
 */
package t3.task.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.usage.UsageLogger;

class RunSelectionListener extends SelectionAdapter {

    final String label;
    final TaskToolBar owner;

    RunSelectionListener(TaskToolBar owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        // False marks a selection run, against true for a full run; the event is logged even when
        // validation then stops the run.
        UsageLogger.INSTANCE.logRunTaskUnits(owner.taskController.getConfiguration().getType(), label, false);
        owner.taskController.runSelection();
    }

}
