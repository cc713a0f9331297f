/*
 * Lists the three ways to handle a name clash in the target database. toString returns the
 * description, so a list showing the constants displays the sentence text.
 */
package t3.utils.export;

/** How a copied collection is written when the target database already has one of that name. */
public enum TargetMode {
	APPEND("Append to the existing collection"),
	REPLACE_TARGET("Replace the existing collection"),
	CREATE_NEW_TARGET("Create a new collection");

	private final String description;

	TargetMode(String description) {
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
