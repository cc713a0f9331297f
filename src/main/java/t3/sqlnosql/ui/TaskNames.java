/*
 * Two UI helpers for saving a job tab as a task: ask prompts for a name, and save stores the task
 * through the task manager after a licence check, reporting failures to the user instead of
 * throwing.
 */
package t3.sqlnosql.ui;

import java.io.IOException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.task.Task;
import t3.task.TaskManager;
import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * Saving a job tab as a task: asks for the name, saves the task with the task manager.
 */
public final class TaskNames {

	private TaskNames() {
	}

	/** The task name the user enters (suggested first), or null when cancelled. */
	public static String ask(Shell shell, String suggested) {
		// The validator keeps OK disabled while the text is blank, so a returned name is never
		// empty after trimming.
		InputDialog dialog = new InputDialog(shell, "Save as task", "Task name:", suggested,
				s -> s == null || s.isBlank() ? "Enter a name" : null);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	/** Saves the task when the licence covers tasks; tells the user when that fails. */
	public static boolean save(Shell shell, Task task) {
		// Without access, no save is attempted and false is returned.
		if (!FeatureGate.checkAccess(shell, Feature.TASKS)) {
			return false;
		}
		try {
			TaskManager.getInstance().save(task);
			return true;
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Saving task failed");
			MessageDialog.openError(shell, "Save as task", "The task could not be saved: " + e.getMessage());
			return false;
		}
	}
}
