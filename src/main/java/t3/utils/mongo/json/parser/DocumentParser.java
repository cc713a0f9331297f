/*
 * Parses JSON text with the driver's Document.parse, which reads both extended JSON and shell
 * syntax, and converts the result to a field tree via BsonConverter. Driver errors become a
 * ParseException whose line and column come from the "position N" in the error message. The static
 * value format is only stored here, for writers such as JsonFormatter.
 */
package t3.utils.mongo.json.parser;

import org.bson.Document;
import org.bson.json.JsonParseException;

import t3.utils.document.RootDocument;
import t3.utils.mongo.BsonConverter;
import t3.utils.parsing.ParseException;
import t3.utils.settings.ValueFormat;

/**
 * Reads a JSON document as typed into the program (extended JSON or mongo shell syntax such as
 * ObjectId("..."), ISODate("..."), NumberLong(1)) into a field tree.
 */
public class DocumentParser {
	private static volatile ValueFormat valueFormat = ValueFormat.SHELL;

	/** The format documents are written back in (reading accepts all of them). */
	public static void setValueFormat(ValueFormat format) {
		valueFormat = format == null ? ValueFormat.SHELL : format;
	}

	public static ValueFormat getValueFormat() {
		return valueFormat;
	}

	/**
	 * @param text the JSON text
	 * @param required whether empty text is an error (otherwise it is an empty document)
	 */
	public RootDocument parse(String text, boolean required) throws ParseException {
		return BsonConverter.toRootDocument(parseDocument(text, required));
	}

	/** The text as a driver document. */
	public Document parseDocument(String text, boolean required) throws ParseException {
		if (text == null || text.isBlank()) {
			if (required) {
				throw new ParseException("Enter a JSON document, e.g. { \"name\": \"value\" }", 1, 1);
			}
			return new Document();
		}
		try {
			return Document.parse(text);
		} catch (JsonParseException | IllegalArgumentException | org.bson.BSONException e) {
			int[] position = position(text, e.getMessage());
			throw new ParseException("Invalid JSON: " + e.getMessage(), position[0], position[1], e);
		}
	}

	/** Line and column (from 1) of the "position N" the reader names, else 1, 1. */
	static int[] position(String text, String message) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("position (\\d+)").matcher(message == null ? "" : message);
		// A message without a position points at the start of the text.
		if (!m.find()) {
			return new int[] { 1, 1 };
		}
		int offset = Math.min(Integer.parseInt(m.group(1)), text.length());
		int line = 1;
		int column = 1;
		for (int i = 0; i < offset; i++) {
			if (text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return new int[] { line, column };
	}
}
