/*
 * Loads the kind's JSON file lazily on first use and keeps the list in memory. All reads and
 * changes go through the synchronized items() list, and every change rewrites the whole file.
 * Folder nesting is worked out through QUERY_FOLDERS: subtree() walks it, and deleteItems() uses
 * the result to clear a folder's contents from every kind's store. Static helpers map tree nodes
 * to folders and drive the new-folder dialog. After a change, listeners are told in order: this
 * store, then DEFAULT, then the matching BOOKMARKS_* channel.
 */
package t3.eldanex.gui.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.QueriesNode;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.TreeNode;
import app.sharing.SharedFolder;
import t3.eldanex.gui.bookmark.QueryKind;
import t3.utils.AppPaths;
import t3.utils.bookmark.ui.SaveOutcome;

/**
 * The saved queries of one kind, kept in memory and in the data folder
 * (bookmarks/&lt;kind&gt;.json). Each change is written at once and reported to the change
 * listeners of this store and of BookmarkTarget.DEFAULT. A folder's id of null and the root
 * folder's id both mean the top level.
 */
public class BookmarkStore<T extends QueryBookmark> extends BookmarkTarget {

	/** Id of the local top folder, which holds the top-level items and is not stored itself. */
	public static final UUID ROOT_ID = UUID.nameUUIDFromBytes("local-bookmarks-root".getBytes(StandardCharsets.UTF_8));
	/**
	 * One shared instance; ROOT_ID is derived from a fixed name, so the root's id is the same on
	 * every run and matches folder ids already written to the files.
	 */
	private static final BookmarkFolder ROOT = newRoot();

	/**
	 * Names the file (bookmarks/<typeId>.json) and filters what is loaded and saved.
	 */
	private final String typeId;
	/**
	 * Null until first loaded and again after reload(); guarded by this store's monitor.
	 */
	private List<T> items;
	/**
	 * True when the file existed but could not be parsed; the next write moves that file aside
	 * once instead of overwriting it.
	 */
	private boolean readFailed;

	BookmarkStore(String typeId) {
		// No shared folder, so each store is itself a local location.
		super(null);
		this.typeId = typeId;
	}

	private static BookmarkFolder newRoot() {
		BookmarkFolder root = new BookmarkFolder("My queries");
		root.setId(ROOT_ID);
		root.setContext(BookmarkTarget.local());
		return root;
	}

	public static BookmarkFolder getRootFolder() {
		return ROOT;
	}

	/** The top folder of a shared folder (not stored locally). */
	public static BookmarkFolder findFolderFor(SharedFolder folder) {
		if (folder == null || folder.getId() == null)
			return null;
		BookmarkFolder top = new BookmarkFolder(folder.getName());
		// Derived from the shared folder's id bytes, so the same shared folder always gets the
		// same folder id, even though a new object is built on each call.
		top.setId(UUID.nameUUIDFromBytes(folder.getId().toByteArray()));
		top.setContext(BookmarkTarget.forFolder(folder).build());
		return top;
	}

	/** The shared folder a bookmark belongs to; null for a local one. */
	public static SharedFolder findSharedFolder(Bookmark bookmark) {
		return bookmark == null || bookmark.getContext() == null ? null : bookmark.getContext().getSharedFolder();
	}

	@SuppressWarnings("rawtypes")
	public static BookmarkStore forKind(QueryKind kind) {
		// A null kind throws NullPointerException, as any switch on an enum does.
		return switch (kind) {
			case FOLDER -> QUERY_FOLDERS;
			case COLLECTION -> DOCUMENTS;
			case SCRIPT -> SHELL_ITEMS;
			case SQL -> SQL_QUERIES;
			case AGGREGATION -> AGGREGATIONS;
		};
	}

	/** Reads every store again from the data folder. */
	public static void reloadAll() {
		for (BookmarkStore<? extends QueryBookmark> s : DEFAULT.stores())
			s.reload();
		// Each reload has already fired its own store's listeners; this channel fires once after
		// all of them.
		BOOKMARKS_RELOADED.fireChanged();
	}

	/** Normalized folder id: null stands for the top level. */
	static UUID norm(UUID folderId) {
		return ROOT_ID.equals(folderId) ? null : folderId;
	}

	/** The folder that a node of the bookmark tree stands for: a folder node, a query's folder or a top node's top folder. */
	public static BookmarkFolder folderOf(TreeNode node) {
		// A query at the top level, or whose folder is not among the local folders, falls back to
		// the folder of its tree's root node.
		if (node instanceof ResourceNode rn) {
			QueryBookmark b = rn.loadContent();
			if (b instanceof BookmarkFolder f)
				return f;
			if (b != null && norm(b.getFolderId()) != null) {
				BookmarkFolder parent = QUERY_FOLDERS.findById(b.getFolderId());
				if (parent != null)
					return parent;
			}
			return folderOf(rn.getRootNode());
		}
		if (node instanceof QueriesNode qn)
			return folderOf(qn.getParent());
		if (node instanceof SharedFolderNode sf)
			return findFolderFor(sf.getSharedFolder());
		// Null and the explorer root both mean the local top folder; any other node climbs to its
		// parent until it meets one of these cases.
		if (node == null || node instanceof ExplorerNode)
			return ROOT;
		return folderOf(node.getParent());
	}

	/**
	 * Asks for the name of a new folder under the folder of the given node and stores it. The
	 * callback gets (true, folder) once it is saved, (false, null) on cancel. An empty name or one
	 * already used in that folder is refused in the dialog.
	 */
	public static void showNewFolderDialog(TreeNode parentNode, Shell shell, BiConsumer<Boolean, BookmarkFolder> callback) {
		BookmarkFolder parent = folderOf(parentNode);
		// parent is null only when a shared folder has no id; the new folder then goes to the top
		// level, since saveNew turns a null folder into ROOT_ID.
		UUID parentId = parent == null ? null : parent.getId();
		InputDialog dialog = new InputDialog(shell, "New folder", "Folder name:", "New folder",
				text -> QUERY_FOLDERS.checkName(text, parentId, null));
		if (dialog.open() != IDialogConstants.OK_ID) {
			callback.accept(false, null);
			return;
		}
		// Trimmed here as in checkName, so " Reports " is stored as "Reports".
		BookmarkFolder folder = new BookmarkFolder(dialog.getValue().trim());
		folder.setFolderId(parentId);
		// Takes the parent's location, so a folder made inside a shared folder carries that shared
		// context; saveNew only sets a local context when none is set.
		if (parent != null)
			folder.setContext(parent.getContext());
		boolean saved = QUERY_FOLDERS.saveNew(folder);
		callback.accept(saved, saved ? folder : null);
	}

	/** Null when the name can be used in the folder, else the reason it cannot. */
	public String checkName(String name, UUID folderId, UUID ownId) {
		if (name == null || name.isBlank())
			return "Please enter a name.";
		// Names are compared exactly after trimming, so "reports" and "Reports" can live side by
		// side.
		QueryBookmark same = findByName(name.trim(), folderId);
		// ownId lets a bookmark keep its own name when it is renamed or saved again.
		if (same != null && !Objects.equals(same.getId(), ownId))
			return "\"" + name.trim() + "\" already exists in this folder.";
		return null;
	}

	// ---- reading

	private Path file() {
		return AppPaths.resolve("bookmarks", typeId + ".json");
	}

	@SuppressWarnings("unchecked")
	private synchronized List<T> items() {
		// Loaded only once; later calls return the same list until reload() clears it.
		if (items == null) {
			items = new ArrayList<>();
			readFailed = false;
			Path file = file();
			// A missing file gives an empty list and leaves readFailed false, so the first write
			// simply creates the file.
			if (Files.isRegularFile(file)) {
				try {
					JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
					for (JsonElement e : root.getAsJsonArray()) {
						QueryBookmark b = QueryBookmark.fromJson(e.getAsJsonObject());
						// Entries of another kind are skipped rather than rejected, and every
						// loaded bookmark is marked local.
						if (b != null && typeId.equals(b.getTypeId())) {
							b.setContext(BookmarkTarget.local());
							items.add((T) b);
						}
					}
				} catch (IOException | RuntimeException e) {
					// Entries parsed before the error stay in the list, and the unreadable file is
					// moved aside on the next write.
					readFailed = true;
					Logger.error(e, "Cannot read saved queries from {}", file);
				}
			}
		}
		return items;
	}

	public synchronized void reload() {
		// Dropping the list forces items() to read the file again; only this store's listeners are
		// told.
		items = null;
		items();
		fireChanged();
	}

	/** A copy of the list; the bookmarks themselves are the stored ones. */
	public synchronized List<T> getAll() {
		// Callers may change the returned list freely, but editing a returned bookmark edits the
		// stored one without writing the file.
		return new ArrayList<>(items());
	}

	@Override
	public synchronized T findById(UUID id) {
		for (T b : items())
			if (Objects.equals(b.getId(), id))
				return b;
		return null;
	}

	@Override
	public synchronized T findByName(String name, UUID folderId) {
		// Both folder ids go through norm, so a query saved with ROOT_ID is found when asked with
		// null, and the other way round; the first match wins.
		for (T b : items())
			if (Objects.equals(b.getName(), name) && Objects.equals(norm(b.getFolderId()), norm(folderId)))
				return b;
		return null;
	}

	/** The direct children of this kind in the folder. */
	public synchronized List<T> getChildItems(Bookmark folder) {
		// For a null folder or the root, id is null and the top-level items are returned.
		UUID id = folder == null ? null : norm(folder.getId());
		List<T> result = new ArrayList<>();
		// The second test leaves out a folder whose own id also appears as its parent.
		for (T b : items())
			if (Objects.equals(norm(b.getFolderId()), id) && !b.getId().equals(folder == null ? null : folder.getId()))
				result.add(b);
		return result;
	}

	/** All items of this kind below the folder, at any depth. */
	public synchronized List<T> getSubItems(Bookmark folder) {
		// For example, with A at the top holding B and B holding C, subtree(A) is {A, B, C}: items
		// in any of the three match, but A itself does not.
		Set<UUID> folders = subtree(folder == null ? null : folder.getId());
		List<T> result = new ArrayList<>();
		for (T b : items())
			if (folders.contains(norm(b.getFolderId())) && !Objects.equals(b.getId(), folder == null ? null : folder.getId()))
				result.add(b);
		return result;
	}

	/** The folder's id and the ids of all folders below it. */
	static Set<UUID> subtree(UUID folderId) {
		// A breadth-first walk over QUERY_FOLDERS, whichever store it is called on; ids.add
		// returns false for an id already seen, which stops loops between folders.
		Set<UUID> ids = new HashSet<>();
		List<UUID> todo = new ArrayList<>();
		// The start id is normalized, so the root's children match as null whether they were
		// stored with ROOT_ID or with null.
		ids.add(norm(folderId));
		todo.add(norm(folderId));
		while (!todo.isEmpty()) {
			UUID current = todo.remove(0);
			for (BookmarkFolder f : QUERY_FOLDERS.getAll())
				if (Objects.equals(norm(f.getFolderId()), current) && ids.add(f.getId()))
					todo.add(f.getId());
		}
		return ids;
	}

	// ---- writing

	/**
	 * Stores a bookmark (replacing one with the same id). A blank name is refused (false), and so
	 * is a bookmark of another kind.
	 */
	public boolean saveNew(T bookmark) {
		// These checks run before the lock. A bookmark of another kind is refused here, which also
		// covers the unchecked cast in BookmarkTarget.saveQuery.
		if (bookmark == null || bookmark.getName() == null || bookmark.getName().isBlank()
				|| !typeId.equals(bookmark.getTypeId()))
			return false;
		boolean added;
		synchronized (this) {
			// Missing parts are filled in on the passed object itself, so afterwards the caller
			// sees its id, the ROOT_ID folder and the local context.
			if (bookmark.getId() == null)
				bookmark.assignNewId();
			if (bookmark.getFolderId() == null)
				bookmark.setFolderId(ROOT_ID);
			if (bookmark.getContext() == null)
				bookmark.setContext(BookmarkTarget.local());
			T old = findById(bookmark.getId());
			added = old == null;
			// Replacing in place keeps the bookmark's position in the file.
			if (old != null)
				items().set(items().indexOf(old), bookmark);
			else
				items().add(bookmark);
			// When the write fails, the list in memory keeps the change and no listener is told.
			if (!write())
				return false;
		}
		// Listeners run after the lock is released; overwriting an existing id is reported on the
		// renamed channel.
		changed(added ? BOOKMARKS_ADDED : BOOKMARKS_RENAMED);
		return true;
	}

	/** Puts replacement in the place of original (matched by id). */
	public SaveOutcome replaceItem(T original, T replacement) {
		if (replacement == null || replacement.getName() == null || replacement.getName().isBlank())
			return SaveOutcome.BOOKMARK_NOT_SAVED;
		boolean same;
		synchronized (this) {
			// An original that is null or no longer stored makes this a plain save.
			T old = original == null ? null : findById(original.getId());
			// Computed before saving, from equals (id, name, folder, text), so a save that only
			// refreshes the timestamp reports no changes.
			same = old != null && old.equals(replacement);
			// When the ids differ, the old entry is dropped first so saveNew adds replacement as a
			// new item; the removal reaches the file with saveNew's write.
			if (old != null && !Objects.equals(old.getId(), replacement.getId()))
				items().remove(old);
		}
		if (!saveNew(replacement))
			return SaveOutcome.BOOKMARK_NOT_SAVED;
		return same ? SaveOutcome.BOOKMARK_SAVED_NO_CHANGES : SaveOutcome.BOOKMARK_SAVED_AND_CHANGED;
	}

	/**
	 * Deletes the bookmarks; a folder takes everything below it (of every kind) with it.
	 */
	public boolean deleteItems(List<? extends Bookmark> toDelete) {
		Set<UUID> ids = new HashSet<>();
		Set<UUID> folders = new HashSet<>();
		for (Bookmark b : toDelete) {
			if (b == null)
				continue;
			// The ids of all given bookmarks are removed, and each folder adds its whole subtree,
			// so its contents at any depth go too.
			ids.add(b.getId());
			if (b.isFolder())
				folders.addAll(subtree(b.getId()));
		}
		// subtree() includes null when started from the root; dropping it stops top-level items
		// from matching just because they have no folder.
		folders.remove(null);
		boolean ok = true;
		// Runs over every kind's store, not only this one, since a folder can hold queries of all
		// kinds; a store that fails does not stop the others.
		for (BookmarkStore<? extends QueryBookmark> s : DEFAULT.stores())
			ok &= s.removeWhere(ids, folders);
		// Fired even when nothing matched.
		changed(BOOKMARKS_REMOVED);
		return ok;
	}

	private boolean removeWhere(Set<UUID> ids, Set<UUID> folders) {
		boolean removed;
		synchronized (this) {
			removed = items().removeIf(b -> ids.contains(b.getId()) || folders.contains(norm(b.getFolderId())));
			// The file is rewritten only when something was removed, and the result is false only
			// when that write fails.
			if (removed && !write())
				return false;
		}
		if (removed)
			fireChanged();
		return true;
	}

	private void changed(BookmarkTarget channel) {
		fireChanged();
		if (this != DEFAULT)
			DEFAULT.fireChanged();
		channel.fireChanged();
	}

	/**
	 * Must be called with this store's monitor held and the list already loaded, because it reads
	 * the field directly rather than through items().
	 */
	private boolean write() {
		JsonArray array = new JsonArray();
		for (T b : items)
			array.add(b.toJson());
		Path file = file();
		try {
			Files.createDirectories(file.getParent());
			if (readFailed) {
				// The file that could not be read is kept beside the new one.
				Files.move(file, file.resolveSibling(file.getFileName() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
				readFailed = false;
			}
			// Writing a sibling file and moving it over the target means a failed write leaves the
			// previous file whole. Where the file system cannot move atomically, the move throws
			// and the method returns false.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(array), StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (IOException e) {
			Logger.error(e, "Cannot write saved queries to {}", file);
			return false;
		}
	}

	// ---- narrowed operations of BookmarkTarget

	@Override
	protected List<BookmarkStore<? extends QueryBookmark>> stores() {
		// Narrows the inherited cross-kind operations to this kind only.
		return List.of(this);
	}

	@Override
	public String toString() {
		return "store " + typeId;
	}
}
