/*
 * A concrete folder kind. Its kind is QueryKind.FOLDER and its type id is the folder type name, so
 * it lives in BookmarkStore.QUERY_FOLDERS.
 */
package t3.eldanex.gui.store;

import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.QueryKind;

/** A folder of saved queries. */
public class BookmarkFolder extends FolderBookmark {

	public BookmarkFolder(String name) {
		setName(name);
	}

	/** A copy of the given folder (same id, name and parent). */
	public static BookmarkFolder create(BookmarkFolder data, AtomicBoolean changed) {
		// The copy goes through the JSON form, and changed is reset to false so the copy starts as
		// unedited.
		BookmarkFolder copy = (BookmarkFolder) data.copy();
		changed.set(false);
		return copy;
	}

	/** The folder itself, as the data a copy is made from. */
	public BookmarkFolder getFolderData() {
		return this;
	}

	@Override
	public QueryKind getKind() {
		return QueryKind.FOLDER;
	}

	@Override
	public String getTypeId() {
		return typeName();
	}
}
