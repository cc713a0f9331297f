/*
 * Checked, so callers must handle a failed conversion; the two-argument form keeps the underlying
 * cause.
 */
package t3.utils;

/** A value could not be converted to the form asked for. */
public class ConversionException extends Exception {

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
