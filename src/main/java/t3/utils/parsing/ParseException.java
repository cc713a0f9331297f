/*
 * A checked parse error that records the line and column where parsing failed; both values are
 * stored exactly as given, with no range check.
 */
package t3.utils.parsing;

/** A text that could not be parsed, with the line and column (from 1) of the problem. */
public class ParseException extends Exception {

	private final int line;
	private final int column;

	public ParseException(String message, int line, int column) {
		super(message);
		this.line = line;
		this.column = column;
	}

	public ParseException(String message, int line, int column, Throwable cause) {
		super(message, cause);
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
