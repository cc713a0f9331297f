/*
 * Turns field trees, maps and single values into JSON text with the driver's JsonWriterSettings.
 * Each instance is immutable and holds an output mode and an indent flag. withFormat derives a new
 * instance from an export format's name. toJson chooses document output or single-value output by
 * the kind of value it gets.
 */
package t3.utils.json;

import java.util.Locale;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.DocumentFormatter;
import t3.utils.document.DocumentField;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;
import t3.utils.mongo.BsonConverter;
import t3.utils.mongo.json.parser.DocumentParser;

/**
 * JSON text of documents and values. Without a format: one line in the program's value format
 * (DocumentParser's). A format whose name holds MULTILINE indents; SIMPLE or RELAXED write relaxed
 * extended JSON, CANONICAL or STRICT canonical, SHELL mongo shell syntax.
 */
public class JsonFormatter implements DocumentFormatter {

	private final JsonMode mode;
	private final boolean indent;

	public JsonFormatter() {
		this(DocumentParser.getValueFormat().toJsonMode(), false);
	}

	private JsonFormatter(JsonMode mode, boolean indent) {
		this.mode = mode;
		this.indent = indent;
	}

	@Override
	public JsonFormatter withFormat(ExportFormat format) {
		String name = format.name().toUpperCase(Locale.ROOT);
		// The checks run in the order SHELL, CANONICAL/STRICT, SIMPLE/RELAXED, so a name such as
		// "CANONICAL_MULTILINE" gives EXTENDED with indent on; a name with none of these keeps
		// this mode.
		JsonMode m = name.contains("SHELL") ? JsonMode.SHELL
				: name.contains("CANONICAL") || name.contains("STRICT") ? JsonMode.EXTENDED
				: name.contains("SIMPLE") || name.contains("RELAXED") ? JsonMode.RELAXED : mode;
		// Indent is decided from the new name alone and is not carried over; "PRETTY" also turns
		// it on.
		return new JsonFormatter(m, name.contains("MULTILINE") || name.contains("PRETTY"));
	}

	@Override
	public Formatted format(Object value) {
		return new Formatted(toJson(value));
	}

	@SuppressWarnings("unchecked")
	String toJson(Object value) {
		JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(mode).indent(indent).build();
		// Composite fields other than arrays become a Document; arrays and leaves go through
		// toValue first.
		if (value instanceof DocumentField && ((DocumentField) value).getType() != FieldType.ARRAY && ((DocumentField) value).isComposite()) {
			return BsonConverter.toDocument((DocumentField) value).toJson(settings);
		}
		if (value instanceof DocumentField) {
			value = BsonConverter.toValue((DocumentField) value);
		}
		if (value instanceof Map) {
			return new Document((Map<String, Object>) value).toJson(settings);
		}
		// A single value: written as a member of a one-field document, then cut out.
		String json = new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(mode).build());
		int start = json.indexOf(':') + 1;
		return json.substring(start, json.length() - 1).trim();
	}
}
