/*
 * A checked parse error that locates the problem by a character offset only, with no line or
 * column.
 */
package t3.utils.parsing;

/**
 * A text that could not be parsed, with the character offset where the problem was found.
 */
public class ParseFailure extends Exception {

	private static final long serialVersionUID = 1L;

	private final int offset;

	public ParseFailure(String message, int offset) {
		this(message, offset, null);
	}

	public ParseFailure(String message, int offset, Throwable cause) {
		super(message, cause);
		// A negative offset is stored as 0, e.g. -3 becomes 0, so getOffset never returns less
		// than 0.
		this.offset = Math.max(0, offset);
	}

	/** Offset of the error in the parsed text. */
	public int getOffset() {
		return offset;
	}
}
