/*
 * Tells a source dialog which side of a unit it picks; the label goes into the dialog title.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

/** Which side of a unit a source dialog picks. */
public enum SourceKind {
	SOURCE("Source"),
	TARGET("Target");

	private final String label;

	SourceKind(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
