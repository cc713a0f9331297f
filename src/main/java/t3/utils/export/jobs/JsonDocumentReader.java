/*
 * Reads characters one at a time, counting lines, and decides from the first non-space character
 * whether the file is an array. next cuts out the text of one document by bracket depth and only
 * then hands it to Document.parse, so a parse error is tied to the line the document starts on.
 * array stays null until the first call, and done makes every later call return null.
 */
package t3.utils.export.jobs;

import java.io.IOException;
import java.io.Reader;

import org.bson.Document;

/**
 * Reads the documents of a JSON file: either an array of documents, or documents one after the
 * other (one a line, as mongoexport writes, or spread over several lines). Extended JSON and shell
 * notation (ObjectId("..."), ISODate("...")) are read. A document that does not parse is reported
 * with the line it starts on.
 */
public class JsonDocumentReader implements AutoCloseable {

	private final Reader reader;
	/**
	 * Lines start at 1 and go up with each '\n' read.
	 */
	private int line = 1;
	private int startLine;
	private Boolean array;
	private boolean done;

	public JsonDocumentReader(Reader reader) {
		this.reader = reader;
	}

	/** The line the last document read starts on. */
	public int getLine() {
		return startLine;
	}

	/** The next document, or null at the end; throws JobException with the line when the text does not parse. */
	public Document next() throws IOException {
		if (done) {
			return null;
		}
		int c = skipSpace();
		if (array == null) {
			// The first non-space character alone decides the layout; anything but '[' means
			// documents one after another.
			array = c == '[';
			if (array) {
				c = skipSpace();
				if (c == ']') {
					return end();
				}
			}
		} else if (array) {
			if (c == ']') {
				return end();
			}
			// Exactly one comma must separate array elements, so [{..}{..}] fails here, and
			// [{..},] fails at the next step because ']' is not '{'.
			if (c != ',') {
				throw new JobException(line, "expected ',' or ']' between the documents of the array but found " + shown(c));
			}
			c = skipSpace();
		}
		// The end of the file is fine between loose documents but is an error inside an array that
		// was never closed.
		if (c == -1) {
			if (array) {
				throw new JobException(line, "the array is not closed with ']'");
			}
			done = true;
			return null;
		}
		if (c != '{') {
			throw new JobException(line, "expected a document starting with '{' but found " + shown(c));
		}
		startLine = line;
		String text = readDocument();
		try {
			return Document.parse(text);
		} catch (RuntimeException e) {
			throw new JobException(startLine, e.getMessage());
		}
	}

	private Document end() throws IOException {
		// Only whitespace may follow the closing bracket.
		done = true;
		int c = skipSpace();
		if (c != -1) {
			throw new JobException(line, "unexpected " + shown(c) + " after the end of the array");
		}
		return null;
	}

	/** The text of a document whose '{' was just read, up to its matching '}'. */
	private String readDocument() throws IOException {
		StringBuilder text = new StringBuilder("{");
		int depth = 1;
		char quote = 0;
		boolean escape = false;
		while (depth > 0) {
			int c = read();
			if (c == -1) {
				throw new JobException(startLine, "the document is not closed with '}'");
			}
			text.append((char) c);
			// Brackets inside a quoted string do not count, and a backslash skips the next
			// character, so {"a": "}"} stays at depth 1 until its final brace.
			if (quote != 0) {
				if (escape) {
					escape = false;
				} else if (c == '\\') {
					escape = true;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = (char) c;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			}
		}
		return text.toString();
	}

	private int skipSpace() throws IOException {
		int c;
		do {
			c = read();
		} while (c != -1 && (Character.isWhitespace(c) || c == '\uFEFF'));
		return c;
	}

	private int read() throws IOException {
		int c = reader.read();
		if (c == '\n') {
			line++;
		}
		return c;
	}

	private static String shown(int c) {
		return c == -1 ? "the end of the file" : "'" + (char) c + "'";
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
