/*
 * Maps a compare-mode setting to one of three modes. fromString reads back what toString writes,
 * and also accepts the display label.
 */
package app.compare;

/** Which fields of matched documents are compared. */
public enum CompareMode {
	ALL_FIELDS("All fields"),
	SPECIFIC_FIELDS("Specific fields"),
	ALL_EXCEPT_IGNORED("All fields except the ignored ones");

	private final String label;

	CompareMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/** The mode written by toString (its name); null or unknown text gives ALL_FIELDS. */
	public static CompareMode fromString(String text) {
		if (text != null) {
			for (CompareMode mode : values()) {
				// Matching ignores case and surrounding blanks, and tries the name before the
				// label. For example, " specific fields " and "SPECIFIC_FIELDS" both give
				// SPECIFIC_FIELDS.
				if (mode.name().equalsIgnoreCase(text.trim()) || mode.label.equalsIgnoreCase(text.trim())) {
					return mode;
				}
			}
		}
		return ALL_FIELDS;
	}

	@Override
	public String toString() {
		// Returns the constant name, not the label, so text written through toString reads back
		// through the name branch of fromString.
		return name();
	}
}
