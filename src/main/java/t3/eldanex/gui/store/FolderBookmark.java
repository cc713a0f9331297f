/*
 * Marks a bookmark as a folder with no query text, and builds its display path by following parent
 * ids upward through a given folder list.
 */
package t3.eldanex.gui.store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A query folder. BookmarkFolder is the one concrete folder class.
 */
public abstract class FolderBookmark extends QueryBookmark {

	protected FolderBookmark() {
		// A folder never has text, and its time starts at creation.
		super("", Instant.now());
	}

	public static String typeName() {
		// Serves as the folder store's type id, so folders are kept in bookmarks/folder.json.
		return "folder";
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	/**
	 * The path from the top, e.g. "My queries/Reports/2024". The parents are looked up among the
	 * given folders; a loop or a missing parent throws IllegalStateException.
	 */
	public String getPath(List folders) {
		List<String> names = new ArrayList<>();
		FolderBookmark f = this;
		while (f != null) {
			// A path cannot have more names than the folders plus the root, so growing past that
			// means the parents form a loop. For example, with two folders pointing at each other,
			// it throws before a fifth name is added.
			if (names.size() > folders.size() + 1)
				throw new IllegalStateException("Folder loop at " + getName());
			names.add(0, f.getName());
			// Stops at a folder with no parent, or at the root, which is not in the stored list.
			if (f.getFolderId() == null || f.isRoot())
				break;
			FolderBookmark parent = null;
			// If several folders share the id, the last one in the list wins.
			for (Object o : folders)
				if (o instanceof FolderBookmark fb && Objects.equals(fb.getId(), f.getFolderId()))
					parent = fb;
			// The root is found even when the given list does not contain it.
			if (parent == null && Objects.equals(f.getFolderId(), BookmarkStore.getRootFolder().getId()))
				parent = BookmarkStore.getRootFolder();
			if (parent == null)
				throw new IllegalStateException("Missing parent folder of " + f.getName());
			f = parent;
		}
		return String.join("/", names);
	}

	/** True for the local top-level folder, which is not stored. */
	public boolean isRoot() {
		return Objects.equals(getId(), BookmarkStore.ROOT_ID);
	}
}
