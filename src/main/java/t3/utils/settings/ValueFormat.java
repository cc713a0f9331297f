/*
 * Ties each text format for BSON values to the org.bson JsonMode that writes it; CANONICAL uses
 * JsonMode.EXTENDED, the others the mode of the same name.
 */
package t3.utils.settings;

import org.bson.json.JsonMode;

/** How BSON values are written as text (and read back). */
public enum ValueFormat {
	/** mongo shell syntax: ObjectId("..."), ISODate("..."). */
	SHELL(JsonMode.SHELL),
	/** Relaxed extended JSON. */
	RELAXED(JsonMode.RELAXED),
	/** Canonical extended JSON. */
	CANONICAL(JsonMode.EXTENDED);

	private final JsonMode jsonMode;

	ValueFormat(JsonMode jsonMode) {
		this.jsonMode = jsonMode;
	}

	public JsonMode toJsonMode() {
		return jsonMode;
	}
}
