/*
 * An immutable pair of database and collection names; toString joins them with a dot, e.g.
 * shop.orders.
 */
package t3.eldanex.gui.selection;

/** A collection picked in an object dialog. */
public final class ObjectSelection {

	private final String database;
	private final String collection;

	public ObjectSelection(String database, String collection) {
		this.database = database;
		this.collection = collection;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	@Override
	public String toString() {
		return database + "." + collection;
	}
}
