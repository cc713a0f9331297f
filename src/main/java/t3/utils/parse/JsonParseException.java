/*
 * A ParseException for JSON that keeps the character offset of the problem in addition to the line
 * and column its parent records.
 */
package t3.utils.parse;

import t3.utils.parsing.ParseException;

/** JSON text that could not be parsed, with the line and column of the problem. */
public class JsonParseException extends ParseException {

	private final int offset;

	public JsonParseException(String message, int line, int column, int offset) {
		super(message, line, column);
		this.offset = offset;
	}

	public JsonParseException(String message, int line, int column, int offset, Throwable cause) {
		super(message, line, column, cause);
		this.offset = offset;
	}

	/** The character offset of the problem in the text. */
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the same offset as getOffset.
	 */
	public int getPosition() {
		return offset;
	}
}
