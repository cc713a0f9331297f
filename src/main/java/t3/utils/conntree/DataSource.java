/*
 * Base of the items listed inside a database folder. Each holds a changeable name and a fixed
 * folder that serves as its parent. The constructor registers the item with its folder and remove
 * takes it out, so building a node is enough to place it in the tree. The full database.name form
 * and the colour path are derived from the name, the folder and the database above it.
 */
package t3.utils.conntree;

import t3.utils.conntree.folders.DatabaseObjectNode;

/**
 * An item inside a database folder: a collection, view, GridFS bucket, stored function, user or
 * role. Creating one adds it to its folder; {@link #remove()} takes it out.
 */
public abstract class DataSource extends ConnectionTreeNode {
	protected String name;
	protected final DatabaseObjectNode folder;

	protected DataSource(String name, DatabaseObjectNode folder) {
		this.name = name;
		this.folder = folder;
		if (folder != null) {
			// This runs before any subclass constructor body, so subclass fields are not yet set
			// when the folder receives the item.
			folder.addItem(this);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void rename(String newName) {
		// Changes only the tree name; subclasses such as CollectionNode also rename on the server.
		setName(newName);
	}

	@Override
	public ConnectionTreeNode getParent() {
		return folder;
	}

	public DatabaseObjectNode getFolder() {
		return folder;
	}

	public DatabaseNode getDatabase() {
		return getDatabaseNode();
	}

	/** The database name (as data masking and analysis call it). */
	public String getSchema() {
		return getDatabaseName();
	}

	public String getCollectionName() {
		return getName();
	}

	/** "database.name". */
	public String getFullName() {
		// Outside a database the prefix prints as null, for example null.orders.
		return getDatabaseName() + "." + getName();
	}

	/** A display alias; none by default. */
	public String getAlias() {
		return null;
	}

	/** "collection", "view", "bucket", "function", "user" or "role". */
	public abstract String getKind();

	public boolean isBucket() {
		return false;
	}

	public String getBucketName() {
		return null;
	}

	/** Takes the item out of its folder. */
	public void remove() {
		if (folder != null) {
			folder.removeItem(this);
		}
	}

	@Override
	protected String[] getColorPath() {
		// For a collection orders in folder key K of database shop this gives [shop, K, orders];
		// index nodes add their own name as a fourth part.
		return folder == null ? null : new String[] { getDatabaseName(), folder.getColorKey(), name };
	}
}
