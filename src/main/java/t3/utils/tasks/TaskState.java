/*
 * The states of a task; every state but RUNNING counts as finished.
 */
package t3.utils.tasks;

/** Where a progress task stands. */
public enum TaskState {
	RUNNING, DONE, FAILED, CANCELLED;

	public boolean isFinished() {
		return this != RUNNING;
	}
}
