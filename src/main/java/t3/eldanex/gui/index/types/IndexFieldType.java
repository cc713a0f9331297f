/*
 * Maps each index key kind to the value stored in the key document and the label shown in the
 * fields table. fromValue reads a key value from a document, fromDescription reads a table label,
 * and toFieldType gives the document type for storing the value. The cell editor and the
 * validators convert through these methods.
 */
package t3.eldanex.gui.index.types;

import t3.utils.document.FieldType;

/**
 * The kinds of index key: the value stored in an index's key document and the text shown in the
 * fields table. String kinds show their MongoDB name, so a key loaded from the server reads the
 * same in the table and in the JSON view.
 */
public enum IndexFieldType {
	/**
	 * Only the two numeric kinds have labels that differ from their stored values.
	 */
	ASCENDING(1, "Ascending"),
	DESCENDING(-1, "Descending"),
	TEXT("text", "text"),
	HASHED("hashed", "hashed"),
	GEO_2D("2d", "2d"),
	GEO_2DSPHERE("2dsphere", "2dsphere"),
	GEO_HAYSTACK("geoHaystack", "geoHaystack");

	private final Object value;
	private final String description;

	IndexFieldType(Object value, String description) {
		this.value = value;
		this.description = description;
	}

	/** The key's value in the index document: 1, -1 or the kind's name. */
	public Object getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/** The document field type the key value is stored with. */
	public FieldType toFieldType() {
		// 1 and -1 are stored as ints, and every string kind as a string.
		return value instanceof Integer ? FieldType.NUMBER_INT : FieldType.STRING;
	}

	/** The kind of a key value (any number equal to 1 or -1, or a kind's name); null if none. */
	public static IndexFieldType fromValue(Object value) {
		if (value instanceof Number) {
			// Comparing as double accepts 1, 1L and 1.0 alike; any other number, e.g. 2 or 0.5,
			// gives null and never reaches the name search.
			double d = ((Number) value).doubleValue();
			return d == 1 ? ASCENDING : d == -1 ? DESCENDING : null;
		}
		for (IndexFieldType t : values()) {
			// Non-numbers match by equals against each kind's value, so "Text" does not match
			// "text", and null gives null.
			if (t.value.equals(value)) {
				return t;
			}
		}
		return null;
	}

	/** The kind shown under this text in the fields table; null if none. */
	public static IndexFieldType fromDescription(String description) {
		for (IndexFieldType t : values()) {
			// An exact, case-sensitive match against the labels.
			if (t.description.equals(description)) {
				return t;
			}
		}
		return null;
	}
}
