/*
 * Gives each tab kind the label used as the first line of its tool tip.
 */
package t3.utils;

/** The kinds of tab titled by {@link TabTitles}. */
public enum TabKind {
	COLLECTION("Collection"),
	VIEW("View"),
	DATABASE("Database");

	private final String label;

	TabKind(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
