/*
 * Mutable holder for a DBRef's target; isValid looks only at the id, so a reference with no
 * database or collection name still counts as valid.
 */
package t3.utils;

/** What a DBRef points at: the id and the database and collection of the document. */
public class DbRefInfo {
	public Object id;
	public String databaseName;
	public String collectionName;

	public DbRefInfo(Object id, String databaseName, String collectionName) {
		this.id = id;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	/** Whether it points at a document (it has an id). */
	public boolean isValid() {
		return id != null;
	}
}
