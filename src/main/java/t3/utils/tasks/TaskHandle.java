/*
 * The Task type the builder returns; it adds nothing beyond a package-private constructor.
 */
package t3.utils.tasks;

/** The task a {@link TaskManager.Builder} builds: the handle its owner reports progress through. */
public final class TaskHandle extends Task {

	TaskHandle(TaskManager.Builder builder) {
		super(builder);
	}
}
