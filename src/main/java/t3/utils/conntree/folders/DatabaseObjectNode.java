/*
 * Base of the per-database folders. It keeps a list of items that is unique by name and sorted by
 * name, plus a loaded flag. Subclasses implement populate either from the contents the connection
 * has cached (populateFrom) or by querying the server. Both paths end in sync, which drops items
 * whose names are gone, creates the missing ones and sorts. load runs populate on the caller's
 * thread, while loadInBackground runs it on a daemon thread and reports to the consumer from that
 * thread.
 */
package t3.utils.conntree.folders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;

/**
 * A folder of a database (Collections, Views, GridFS Buckets, Functions, Users, Roles, System).
 * Its items are filled by {@link #populate()} from what the connection has loaded, or by
 * {@link #load(Consumer)} for folders that ask the server themselves.
 */
public abstract class DatabaseObjectNode extends ConnectionTreeNode {
	protected final DatabaseNode database;
	private final String label;
	private final String colorKey;
	/**
	 * Copy-on-write, so sync and addItem can change the list while the tree iterates it, and sync
	 * can remove entries in the middle of its own loop.
	 */
	private final List<DataSource> items = new CopyOnWriteArrayList<>();
	/**
	 * True once a sync has finished; clear resets it.
	 */
	private volatile boolean loaded;

	protected DatabaseObjectNode(DatabaseNode database, String label, String colorKey) {
		this.database = database;
		this.label = label;
		this.colorKey = colorKey;
	}

	@Override
	public String getName() {
		return label;
	}

	@Override
	public ConnectionTreeNode getParent() {
		return database;
	}

	@Override
	public DatabaseNode getDatabaseNode() {
		return database;
	}

	public DatabaseNode getParentDatabase() {
		return database;
	}

	@Override
	public String getDatabaseName() {
		return database.getName();
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	/** The key its colour and its items' colours are kept under, e.g. "$Collections". */
	public String getColorKey() {
		return colorKey;
	}

	@Override
	protected String[] getColorPath() {
		// Colours are looked up per database, e.g. the Collections folder of "shop" uses the path
		// ["shop", "$Collections"].
		return new String[] { getDatabaseName(), colorKey };
	}

	public List<DataSource> getItems() {
		return items;
	}

	public List<DataSource> getChildren() {
		return items;
	}

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/** Called by a new item's constructor. */
	public void addItem(DataSource item) {
		// Keeps one item per name: a different item with the same name is replaced, and adding the
		// same instance twice changes nothing.
		items.removeIf(existing -> existing.getName().equals(item.getName()) && existing != item);
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public void removeItem(DataSource item) {
		items.remove(item);
	}

	public DataSource findChild(String name) {
		// Linear search by exact name; null when no item has it.
		for (DataSource item : items) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public void clear() {
		items.clear();
		loaded = false;
	}

	/** Fills the items from the server's answer (or what the connection has loaded). */
	public abstract void populate();

	/**
	 * Fills the items from the database contents the connection has loaded, keeping the items
	 * whose names are still there; does nothing while nothing is loaded.
	 */
	protected void populateFrom(Function<DatabaseContents, List<String>> names, BiFunction<String, DatabaseContents, DataSource> create) {
		Connection connection = getConnection();
		DatabaseContents contents = connection == null ? null : connection.getCachedContents(getDatabaseName());
		// With no connection or nothing cached yet, the items and the loaded flag stay unchanged.
		if (contents == null) {
			return;
		}
		sync(names.apply(contents), name -> create.apply(name, contents));
	}

	protected void sync(List<String> names, Function<String, DataSource> create) {
		// Works on a copy, so the caller's list is never touched.
		List<String> wanted = new ArrayList<>(names);
		for (DataSource item : items) {
			if (!wanted.contains(item.getName())) {
				items.remove(item);
			}
		}
		for (String name : wanted) {
			if (findChild(name) == null) {
				// The return value is ignored; the new item joins the list through its own call to
				// addItem. For example, items [a, c] with names [b, c] lose a and gain b.
				create.apply(name);
			}
		}
		// Sorting a copy and refilling the list orders the items by name, whatever order the names
		// came in; e.g. names [c, b] end up as [b, c].
		List<DataSource> sorted = new ArrayList<>(items);
		sorted.sort(Comparator.comparing(DataSource::getName));
		items.clear();
		items.addAll(sorted);
		loaded = true;
	}

	/**
	 * Runs {@link #populate()} off the UI thread, then tells the consumer (with this folder) on
	 * that thread. A failure leaves the folder empty.
	 */
	protected void loadInBackground(Consumer consumer) {
		Thread thread = new Thread(() -> {
			try {
				populate();
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not load " + getName() + " of " + getDatabaseName());
				// Syncing with no names removes every item and still marks the folder loaded, so a
				// failed load shows as an empty folder rather than a pending one; the create
				// function is never called.
				sync(List.of(), name -> null);
			}
			// The consumer runs on the loading thread, not the UI thread, after success and after
			// failure alike.
			if (consumer != null) {
				consumer.accept(this);
			}
		}, "Load " + getName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Fills the items (the default: from the loaded database contents) and tells the consumer. */
	public void load(Consumer consumer) {
		// Runs on the calling thread; folders that query the server override this to go through
		// loadInBackground.
		populate();
		if (consumer != null) {
			consumer.accept(this);
		}
	}
}
