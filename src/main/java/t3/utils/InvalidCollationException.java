/*
 * Thrown by MongoUtils.toCollation when it rejects a collation document, optionally with the
 * underlying cast or value error.
 */
package t3.utils;

/** A collation document that MongoDB's Collation cannot take. */
public class InvalidCollationException extends ConversionException {

	public InvalidCollationException(String message) {
		super(message);
	}

	public InvalidCollationException(String message, Throwable cause) {
		super(message, cause);
	}
}
