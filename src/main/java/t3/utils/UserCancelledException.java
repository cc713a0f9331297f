/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package t3.utils;

/** Thrown when the user cancels an operation part-way. */
public class UserCancelledException extends Exception {

	public UserCancelledException(String message) {
		super(message);
	}
}
