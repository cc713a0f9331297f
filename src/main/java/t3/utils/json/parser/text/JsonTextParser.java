/*
 * Parses text with DocumentParser and rethrows its ParseException as JsonParseException, adding a
 * character offset worked out from the reported line and column.
 */
package t3.utils.json.parser.text;

import t3.utils.document.RootDocument;
import t3.utils.mongo.json.parser.DocumentParser;
import t3.utils.parse.JsonParseException;
import t3.utils.parsing.ParseException;

/**
 * Reads JSON text (extended JSON or mongo shell syntax) into a field tree; errors carry the line,
 * column and offset of the problem.
 */
public class JsonTextParser {

	/**
	 * @param required whether empty text is an error (otherwise it is an empty document)
	 */
	public RootDocument parse(String text, boolean required) throws JsonParseException {
		try {
			return new DocumentParser().parse(text, required);
		} catch (ParseException e) {
			throw new JsonParseException(e.getMessage(), e.getLine(), e.getColumn(), offset(text, e.getLine(), e.getColumn()), e);
		}
	}

	/** The character offset of a line and column (from 1) in the text. */
	static int offset(String text, int line, int column) {
		if (text == null) {
			return 0;
		}
		int offset = 0;
		for (int l = 1; l < line && offset < text.length(); offset++) {
			if (text.charAt(offset) == '\n') {
				l++;
			}
		}
		// A column of 0 or less counts as 1, and a result past the end is clamped to the text
		// length.
		return Math.min(text.length(), offset + Math.max(0, column - 1));
	}
}
