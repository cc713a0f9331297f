/*
 * Two placements for a field added through the new field dialog, each carrying the dialog's title.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

/** Where the new field dialog puts the field: under the selected one, or next to it. */
public enum DialogMode {
	ADD_CHILD("Add Child Field"),
	ADD_SIBLING("Add Sibling Field");

	private final String title;

	DialogMode(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
