/*
 * Exposes the controller a tab uses to save and run its task.
 */
package t3.utils;

import t3.task.ui.TaskController;

/** A tab that saves and runs its configuration as a task through a {@link TaskController}. */
public interface TaskControllerHolder {
	TaskController getTaskController();
}
