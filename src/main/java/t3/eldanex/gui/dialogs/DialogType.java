/*
 * Two reasons to open the features dialog, each giving the title shown after the program name.
 */
package t3.eldanex.gui.dialogs;

/**
 * What a FeaturesDialog shows.
 */
public enum DialogType {
	/** The first-run overview of the features and which of them the licence in force grants. */
	FEATURES("Features"),
	/** The same list, opened on request after a licence change. */
	LICENSE_CHANGED("Your features");

	private final String title;

	DialogType(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
