/*
 * Lists the two things a source change can do with a unit's field tree, each with a fixed index
 * and a description shown to the user; DEFAULT picks rescanning.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

/** What a source change does with the unit's field tree. Indexes equal the ordinals. */
public enum SourceChoice {
	/**
	 * Each index must equal its constant's ordinal, so any new constant goes at the end with the
	 * next index.
	 */
	CREATE_NEW_CONFIGURATION(0, "Scan the new source and create a default configuration"),
	KEEP_CURRENT_CONFIGURATION(1, "Keep the current configuration");

	public static final SourceChoice DEFAULT = CREATE_NEW_CONFIGURATION;

	private final int index;
	private final String description;

	SourceChoice(int index, String description) {
		this.index = index;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	public String getDescription() {
		return description;
	}
}
