/*
 * Gates running or scheduling a job's units, showing a message and returning false when the job
 * may not go ahead.
 */
package t3.task.ui;

import org.eclipse.swt.widgets.Shell;

import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Checks before a job's units run or are scheduled: a job needs at least one unit, and scheduling
 * needs the task scheduling feature of the licence.
 */
public final class UnitLimitChecker {

	private UnitLimitChecker() {
	}

	public static boolean confirm(Shell shell, int unitCount, UnitOperation operation) {
		// A count of zero or less shows "Nothing to run" or "Nothing to schedule" and stops.
		if (unitCount <= 0) {
			MessageDialogs.showInfo(shell, "Nothing to " + (operation == UnitOperation.JOB_SCHEDULING ? "schedule" : "run"),
					"The job has no units.");
			return false;
		}
		if (operation == UnitOperation.JOB_SCHEDULING) {
			// Scheduling also depends on FeatureGate.checkAccess for task scheduling.
			return FeatureGate.checkAccess(shell, Feature.TASK_SCHEDULING);
		}
		// Running needs only at least one unit.
		return true;
	}
}
