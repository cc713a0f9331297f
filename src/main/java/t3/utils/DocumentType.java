/*
 * Script document kinds, each with the label shown for it, e.g. AGGREGATION shows "Aggregation
 * Pipeline".
 */
package t3.utils;

/** The kinds of script documents an editor tab holds. */
public enum DocumentType {
	SCRIPT("Script"),
	SQL("SQL Query"),
	AGGREGATION("Aggregation Pipeline"),
	JSON("JSON Document");

	private final String name;

	DocumentType(String name) {
		this.name = name;
	}

	/** e.g. "Script". */
	public String getName() {
		return name;
	}
}
