/*
 * Checked exception for a wizard page whose content cannot be checked at all, optionally carrying
 * the cause.
 */
package t3.utils.gui.wizard;

/** A wizard page's content cannot be checked (as opposed to: is checked and wrong). */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
