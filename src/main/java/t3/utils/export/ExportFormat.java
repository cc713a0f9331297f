/*
 * Names each output format with a display label and a file extension, and maps the JSON formats to
 * MongoDB JsonWriterSettings. of turns a stored label or constant name back into a constant.
 */
package t3.utils.export;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * The formats documents are written in: JSON text (one document a line, or indented), CSV, a BSON
 * dump folder (one .bson file a collection, as mongodump writes) and a BSON archive (mongodump
 * --archive). The JSON formatter reads the JSON constants' names (MULTILINE, RELAXED, CANONICAL ...).
 */
public enum ExportFormat {
	JSON_RELAXED("JSON (relaxed)", ".json"),
	JSON_CANONICAL("JSON (canonical)", ".json"),
	JSON_SIMPLE_MULTILINE("JSON (indented)", ".json"),
	CSV("CSV", ".csv"),
	MONGODUMP("BSON dump folder", ".bson"),
	BSON_ARCHIVE("BSON archive", ".archive");

	private final String label;
	private final String extension;

	ExportFormat(String label, String extension) {
		this.label = label;
		this.extension = extension;
	}

	public String getLabel() {
		return label;
	}

	/** The extension of the files written, e.g. ".json". */
	public String getExtension() {
		return extension;
	}

	/** The JSON writer settings of a JSON format (relaxed for the others). */
	public JsonWriterSettings jsonSettings() {
		// Only JSON_CANONICAL gets EXTENDED mode; every other constant, CSV and the BSON ones
		// included, gets RELAXED. JSON_SIMPLE_MULTILINE also turns on indentation, so its output
		// is relaxed and indented.
		JsonWriterSettings.Builder builder = JsonWriterSettings.builder()
				.outputMode(this == JSON_CANONICAL ? JsonMode.EXTENDED : JsonMode.RELAXED);
		if (this == JSON_SIMPLE_MULTILINE) {
			builder.indent(true);
		}
		return builder.build();
	}

	/** The format with this label or name, or null. */
	public static ExportFormat of(String text) {
		for (ExportFormat format : values()) {
			// Matching is case-sensitive on either form, so both "JSON (indented)" and
			// "JSON_SIMPLE_MULTILINE" give JSON_SIMPLE_MULTILINE; null or unknown text falls
			// through to null.
			if (format.label.equals(text) || format.name().equals(text)) {
				return format;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return label;
	}
}
