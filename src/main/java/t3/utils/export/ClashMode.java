/*
 * Choices for documents whose _id already exists in the target, each with the text the copy dialog
 * shows. The dialog's combo lists these in declaration order and maps the chosen index back by
 * ordinal.
 */
package t3.utils.export;

/** What a copy does with a document whose _id is already in the target collection. */
public enum ClashMode {
	/** Stop the copy with an error. */
	ABORT("Abort the copy"),
	/** Insert the document with a new _id (an equal document is skipped unless duplicates are kept). */
	INSERT_WITH_NEW_ID_ON_CLASH("Insert the document with a new _id"),
	/** Replace the target's document. */
	OVERWRITE_EXISTING("Overwrite the existing document");

	private final String description;

	ClashMode(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
