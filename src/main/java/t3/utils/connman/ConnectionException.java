/*
 * A checked exception for a failed connect or a failed use of a connection, built from a message,
 * a cause, or both.
 */
package t3.utils.connman;

/** Opening or using a connection failed; the message says why. */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(Throwable cause) {
		// Takes over the cause's message, which may be null.
		super(cause.getMessage(), cause);
	}
}
