/*
 * Turns a document into indented relaxed extended JSON text, and shows a null document as an empty
 * object.
 */
package t3.utils;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Writes documents as the JSON text shown in query editors (relaxed extended JSON, indented).
 */
public final class JsonFormat {
	/**
	 * Built once and shared by every call, since the settings never change.
	 */
	private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

	private JsonFormat() {
	}

	public static String toJson(Document document) {
		return document == null ? "{}" : document.toJson(SETTINGS);
	}
}
