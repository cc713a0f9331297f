/*
 * Choices for a database copy whose name exists on the target, each with a short and a long text.
 * DatabaseCopyDialog makes one radio per constant in this order. CREATE_NEW_TARGET is its default.
 */
package t3.utils.export;

/** How a copied database is written when the target server already has one of that name. */
public enum CopyMode {
	CREATE_NEW_TARGET("New database", "Copy into a new database with another name"),
	REPLACE_TARGET("Replace", "Drop the existing database, then copy into it"),
	APPEND("Append", "Copy the collections into the existing database");

	private final String shortDescription;
	private final String longDescription;

	CopyMode(String shortDescription, String longDescription) {
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	public String toLongDescription() {
		return longDescription;
	}
}
