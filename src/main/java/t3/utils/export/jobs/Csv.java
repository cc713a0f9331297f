package t3.utils.export.jobs;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * CSV text (RFC 4180: quoted fields may hold the delimiter, quotes as "" and line breaks). A
 * header row names the fields; "a.b" names a field of an embedded document.
 */
public final class Csv {

	/**
	 * At most 18 digits, so Long.parseLong can never overflow; a 19-digit number falls through to
	 * DECIMAL and becomes a double.
	 */
	private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");
	private static final Pattern DECIMAL = Pattern.compile("-?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?");

	private Csv() {
	}

	/** Reads records one at a time, with the line each starts on. */
	public static class RecordReader implements AutoCloseable {
		private final Reader reader;
		private final char delimiter;
		/**
		 * Counts the LF characters read so far, including those inside quoted values, starting at
		 * 1.
		 */
		private int line = 1;
		private int startLine;
		/**
		 * -2 means no character is held back; -1 cannot serve because it is the end-of-stream
		 * value.
		 */
		private int next = -2;

		public RecordReader(Reader reader, char delimiter) {
			this.reader = reader;
			this.delimiter = delimiter;
		}

		public int getLine() {
			return startLine;
		}

		/** The next record's fields, or null at the end; empty lines are skipped. */
		public List<String> next() throws IOException {
			int c = read();
			// Line breaks before a record are skipped, so blank lines yield no empty records.
			while (c == '\r' || c == '\n') {
				c = read();
			}
			if (c == -1) {
				return null;
			}
			startLine = line;
			List<String> fields = new ArrayList<>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			boolean wasQuoted = false;
			while (true) {
				if (quoted) {
					if (c == -1) {
						throw new JobException(startLine, "a quoted value is not closed");
					}
					// Inside quotes a doubled quote is one literal quote and any other quote
					// closes the value; the character after it is handled again as unquoted, so
					// "a""b",c gives the fields a"b and c.
					if (c == '"') {
						int after = read();
						if (after == '"') {
							field.append('"');
						} else {
							quoted = false;
							c = after;
							continue;
						}
					} else {
						field.append((char) c);
					}
				} else if (c == -1 || c == '\n' || c == '\r') {
					fields.add(field.toString());
					// A CR not followed by LF has the next character held back for the next
					// record, so both CR LF and a lone CR end a record.
					if (c == '\r') {
						int after = read();
						if (after != '\n') {
							next = after;
						}
					}
					return fields;
				} else if (c == delimiter) {
					fields.add(field.toString());
					field.setLength(0);
					wasQuoted = false;
				} else if (c == '"' && field.length() == 0 && !wasQuoted) {
					quoted = true;
					wasQuoted = true;
				} else {
					field.append((char) c);
				}
				c = read();
			}
		}

		private int read() throws IOException {
			int c;
			if (next != -2) {
				c = next;
				next = -2;
			} else {
				c = reader.read();
			}
			if (c == '\n') {
				line++;
			}
			return c;
		}

		@Override
		public void close() throws IOException {
			reader.close();
		}
	}

	/** A document of the header's fields: numbers and true/false are typed, empty values are left out. */
	public static Document toDocument(List<String> header, List<String> values, int line) throws JobException {
		// Fewer values than columns is allowed, and the missing columns are left out; more values
		// than columns is an error reported at the record's line.
		if (values.size() > header.size()) {
			throw new JobException(line, values.size() + " values, but the header has " + header.size() + " columns");
		}
		Document document = new Document();
		for (int i = 0; i < values.size(); i++) {
			String text = values.get(i);
			if (!text.isEmpty()) {
				FieldPaths.put(document, header.get(i), typed(text));
			}
		}
		return document;
	}

	/** The value a CSV text stands for: an int, long, double, boolean, or the text itself. */
	public static Object typed(String text) {
		// Leading zeros keep a value as text, so a code such as 007 stays a string; 42 becomes an
		// int, and 3000000000, which does not survive the int cast, becomes a long.
		if (INTEGER.matcher(text).matches() && !(text.length() > 1 && text.startsWith("0")) && !text.startsWith("-0")) {
			long value = Long.parseLong(text);
			return value == (int) value ? (Object) (int) value : (Object) value;
		}
		// Decimals and exponents become doubles, for example 0.5 or 1e3, but a text starting with
		// 0 followed by a digit is still left as text.
		if (DECIMAL.matcher(text).matches() && !text.matches("0\\d.*")) {
			return Double.parseDouble(text);
		}
		if (text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	/** The names of the documents' fields, embedded documents as "a.b", in the order first seen. */
	public static void collectFields(Document document, String prefix, List<String> fields) {
		for (Map.Entry<String, Object> e : document.entrySet()) {
			String name = prefix + e.getKey();
			// An empty embedded document is kept as one column instead of vanishing, so
			// {a:{b:1,c:{}},d:2} gives a.b, a.c and d.
			if (e.getValue() instanceof Document && !((Document) e.getValue()).isEmpty()) {
				collectFields((Document) e.getValue(), name + ".", fields);
			} else if (!fields.contains(name)) {
				fields.add(name);
			}
		}
	}

	/** Writes one record (fields quoted when needed) and a line break. */
	public static void writeRecord(Writer out, List<String> values, char delimiter) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				out.write(delimiter);
			}
			String v = values.get(i);
			// Only values holding the delimiter, a quote or a line break are quoted, with inner
			// quotes doubled: say "hi" is written as "say ""hi""".
			if (v.indexOf(delimiter) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
				out.write('"' + v.replace("\"", "\"\"") + '"');
			} else {
				out.write(v);
			}
		}
		// Every record ends with CR LF, which RecordReader reads back as a single break.
		out.write("\r\n");
	}

	/** The CSV text of a value: plain text for strings, numbers, booleans, ids and dates, JSON for the rest. */
	public static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof ObjectId) {
			return ((ObjectId) value).toHexString();
		}
		if (value instanceof Date) {
			// A date is written as an ISO-8601 UTC instant.
			return ((Date) value).toInstant().toString();
		}
		if (value instanceof Document) {
			return ((Document) value).toJson(JsonWriterSettings.builder().outputMode(org.bson.json.JsonMode.RELAXED).build());
		}
		// Other values are wrapped in a one-field document, turned into relaxed JSON, and the
		// wrapper is then stripped off, so a list comes out as its bare JSON array.
		return new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(org.bson.json.JsonMode.RELAXED).build())
				.replaceFirst("^\\{\\s*\"v\"\\s*:\\s*", "").replaceFirst("\\s*}$", "");
	}
}
