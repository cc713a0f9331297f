/*
 * Keeps the five kind stores as shared constants, with several alias names for each store object.
 * It also builds the cross-kind target DEFAULT and five channel targets that only carry listeners.
 * Lookups on a general target loop over stores() in folder, collection, script, aggregation, SQL
 * order and return the first hit. Saves and deletes go to the store of the bookmark's own kind.
 * Location targets from local() and forFolder(..) are new objects on each call, so their listener
 * sets are not shared with anything.
 */
package t3.eldanex.gui.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.explorer.resources.ResourceNode;
import app.explorer.resources.TreeNode;
import app.sharing.SharedFolder;
import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.eldanex.gui.targets.BookmarkTargetProvider;
import t3.utils.bookmark.ui.SaveOutcome;
import t3.utils.sharing.ResourceSharePayloadD;

/**
 * Where saved queries go. The kind stores (BookmarkStore) are targets; DEFAULT spans all kinds,
 * dispatching each bookmark to the store of its kind; the BOOKMARKS_* targets only carry change
 * listeners; local() and forFolder(..) describe a bookmark's location (local or a shared folder).
 */
public class BookmarkTarget implements BookmarkTargetProvider {

	// The stores are declared here (not in BookmarkStore) so that the class initialization order
	// cannot leave any of these constants null. BookmarkStore.QUERY_FOLDERS etc. read them.
	public static final BookmarkStore<BookmarkFolder> QUERY_FOLDERS = new BookmarkStore<>(BookmarkFolder.typeName());
	public static final BookmarkStore<ResourceSharePayloadD> DOCUMENTS = new BookmarkStore<>(ResourceSharePayloadD.typeId());
	public static final BookmarkStore<ResourceSharePayload> SHELL_ITEMS = new BookmarkStore<>(ResourceSharePayload.typeId());
	public static final BookmarkStore<ResourceSharePayloadB> AGGREGATIONS = new BookmarkStore<>(ResourceSharePayloadB.typeId());
	public static final BookmarkStore<ResourceSharePayloadC> SQL_QUERIES = new BookmarkStore<>(ResourceSharePayloadC.typeId());

	/**
	 * Aliases for the same instances: a listener added through FOLDER is a listener on
	 * QUERY_FOLDERS, and both names share one file.
	 */
	public static final BookmarkStore<BookmarkFolder> FOLDER = QUERY_FOLDERS, FOLDERS = QUERY_FOLDERS;
	public static final BookmarkStore<ResourceSharePayloadD> COLLECTION = DOCUMENTS, PAYLOAD_D = DOCUMENTS,
			PAYLOAD_D_QUERIES = DOCUMENTS;
	public static final BookmarkStore<ResourceSharePayload> SCRIPT = SHELL_ITEMS, PAYLOAD = SHELL_ITEMS,
			PAYLOAD_QUERIES = SHELL_ITEMS;
	public static final BookmarkStore<ResourceSharePayloadB> AGGREGATION = AGGREGATIONS, PAYLOAD_B = AGGREGATIONS,
			PAYLOAD_B_QUERIES = AGGREGATIONS;
	public static final BookmarkStore<ResourceSharePayloadC> SQL = SQL_QUERIES, PAYLOAD_C = SQL_QUERIES,
			PAYLOAD_C_QUERIES = SQL_QUERIES;

	/** All kinds together. */
	public static final BookmarkTarget DEFAULT = new BookmarkTarget(null);

	/** Change channels: each fires on the matching change in any store. */
	public static final BookmarkTarget BOOKMARKS_ADDED = new BookmarkTarget(null);
	public static final BookmarkTarget BOOKMARKS_REMOVED = new BookmarkTarget(null);
	public static final BookmarkTarget BOOKMARKS_RENAMED = new BookmarkTarget(null);
	public static final BookmarkTarget BOOKMARKS_MOVED = new BookmarkTarget(null);
	public static final BookmarkTarget BOOKMARKS_RELOADED = new BookmarkTarget(null);

	/**
	 * Kept in insertion order without duplicates, so adding the same Runnable twice still runs it
	 * once per change. The set is guarded by its own monitor, not the target's.
	 */
	private final Set<Runnable> listeners = new LinkedHashSet<>();
	/**
	 * Null for local locations, for DEFAULT, for the channels and for every store.
	 */
	private final SharedFolder sharedFolder;

	protected BookmarkTarget(SharedFolder sharedFolder) {
		this.sharedFolder = sharedFolder;
	}

	// ---- locations

	/** The local bookmarks. */
	public static BookmarkTarget local() {
		// A fresh object each time; it does not share listeners with the stores.
		return new BookmarkTarget(null);
	}

	public static BookmarkTargetProvider forLocalResources() {
		return local();
	}

	public static BookmarkTargetProvider forSharedFolder(SharedFolder folder) {
		return forFolder(folder).build();
	}

	public static Builder forFolder(SharedFolder folder) {
		return new Builder(folder);
	}

	/** Builds the location of a shared folder. */
	public static final class Builder {
		private final SharedFolder folder;

		Builder(SharedFolder folder) {
			this.folder = folder;
		}

		public BookmarkTarget build() {
			return new BookmarkTarget(folder);
		}
	}

	/** The shared folder of this location; null when local. */
	public SharedFolder getSharedFolder() {
		return sharedFolder;
	}

	public boolean isLocal() {
		return sharedFolder == null;
	}

	/** The top folder of this location, where new queries go by default. */
	@Override
	public BookmarkFolder getFolder() {
		// In the shared case a new top folder is built on every call, with the same id each time.
		return sharedFolder == null ? BookmarkStore.getRootFolder() : BookmarkStore.findFolderFor(sharedFolder);
	}

	// ---- change listeners

	public void addChangeListener(Runnable listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeChangeListener(Runnable listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected void fireChanged() {
		List<Runnable> copy;
		synchronized (listeners) {
			// The snapshot is taken under the lock, so listeners run without it held and may add
			// or remove listeners while firing.
			copy = new ArrayList<>(listeners);
		}
		for (Runnable r : copy) {
			try {
				r.run();
			} catch (RuntimeException e) {
				Logger.warn(e, "Bookmark change listener failed");
			}
		}
	}

	// ---- operations; here across all kinds, BookmarkStore narrows them to its kind

	/** The stores this target spans. */
	protected List<BookmarkStore<? extends QueryBookmark>> stores() {
		// Folders come first, so when a folder and a query share a name in one folder, findByName
		// returns the folder.
		return List.of(QUERY_FOLDERS, DOCUMENTS, SHELL_ITEMS, AGGREGATIONS, SQL_QUERIES);
	}

	public QueryBookmark findById(UUID id) {
		for (BookmarkStore<? extends QueryBookmark> s : stores()) {
			QueryBookmark b = s.findById(id);
			if (b != null)
				return b;
		}
		return null;
	}

	public QueryBookmark findByName(String name, UUID folderId) {
		for (BookmarkStore<? extends QueryBookmark> s : stores()) {
			QueryBookmark b = s.findByName(name, folderId);
			if (b != null)
				return b;
		}
		return null;
	}

	public QueryBookmark findQuery(String name, UUID folderId) {
		return findByName(name, folderId);
	}

	public boolean removeQuery(String name, UUID folderId) {
		QueryBookmark b = findByName(name, folderId);
		// Deletes through the store of the found item's kind; deleting a folder this way also
		// removes its contents.
		return b != null && b.getStore().deleteItems(List.of(b));
	}

	/** Saves the bookmark into the store of its kind, replacing one with the same id. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean saveQuery(QueryBookmark bookmark) {
		// The raw cast lets any kind through; saveNew refuses a bookmark whose type id does not
		// match its store.
		return ((BookmarkStore) bookmark.getStore()).saveNew(bookmark);
	}

	public boolean add(QueryBookmark bookmark) {
		return saveQuery(bookmark);
	}

	/** Stores target in place of current (target takes over nothing by itself). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SaveOutcome update(QueryBookmark current, QueryBookmark target) {
		// The store is picked by target's kind, so current is looked up only in that store.
		return ((BookmarkStore) target.getStore()).replaceItem(current, target);
	}

	public boolean removeItems(List items) {
		boolean all = true;
		for (Object o : items)
			if (o instanceof QueryBookmark b)
				all &= b.getStore().deleteItems(List.of(b));
		return all;
	}

	/** Tells the listeners that these bookmarks changed (e.g. one was overwritten). */
	public void refreshItems(List items) {
		invalidate(items);
	}

	/** Tells the listeners that these bookmarks changed outside the store's own operations. */
	public void invalidate(List items) {
		// The list is not used; when this is called on DEFAULT, its listeners fire twice.
		fireChanged();
		DEFAULT.fireChanged();
	}

	/** The top folder first, then every folder by path. */
	public List getFolders() {
		List<FolderBookmark> all = new ArrayList<>(QUERY_FOLDERS.getAll());
		// withRoot gives getPath the root to stop at, so top-level folders stored with ROOT_ID
		// resolve to "My queries/...". A folder with a null parent gets just its own name as its
		// path.
		List<FolderBookmark> withRoot = new ArrayList<>(all);
		withRoot.add(0, BookmarkStore.getRootFolder());
		List<FolderBookmark> rest = new ArrayList<>(all);
		// A folder whose path breaks (a loop or a missing parent) sorts by its bare name instead
		// of dropping out.
		rest.sort(Comparator.comparing(f -> {
			try {
				return f.getPath(withRoot);
			} catch (IllegalStateException e) {
				return f.getName();
			}
		}));
		// The root is put in front only after sorting, so it always comes first; it is not in
		// QUERY_FOLDERS itself.
		rest.add(0, BookmarkStore.getRootFolder());
		return rest;
	}

	// ---- tree helpers

	/** Asks for a new folder's name under the selected node. */
	public static void chooseTarget(TreeNode selected, Shell shell, BiConsumer<Boolean, BookmarkFolder> callback) {
		BookmarkStore.showNewFolderDialog(selected, shell, callback);
	}

	/** The node of the bookmark tree holding the bookmark with this id; null if none is shown. */
	public static TreeNode findNode(UUID id, Tree tree) {
		if (id == null || tree == null || tree.isDisposed())
			return null;
		// Breadth-first over the tree items that exist now; the content of every ResourceNode met
		// is loaded until the id is found.
		List<TreeItem> items = new ArrayList<>(List.of(tree.getItems()));
		while (!items.isEmpty()) {
			TreeItem item = items.remove(0);
			if (item.getData() instanceof ResourceNode node) {
				QueryBookmark b = node.loadContent();
				if (b != null && Objects.equals(b.getId(), id))
					return node;
			}
			items.addAll(List.of(item.getItems()));
		}
		return null;
	}

	@Override
	public String toString() {
		return sharedFolder == null ? "local" : "shared folder " + sharedFolder.getName();
	}
}
