/*
 * Gives every task handler its type string as its text form.
 */
package t3.utils.tasks;

/** Base of the task handlers; a handler is told apart by its type. */
public abstract class AbstractTaskHandler implements TaskHandler {

	@Override
	public String toString() {
		return getType();
	}
}
