/*
 * Holds one instance, created eagerly, whose getBookmarks returns whatever
 * BookmarkTarget.QUERY_FOLDERS.getAll gives on each call, with no state or caching of its own.
 */
package t3.eldanex.gui.bookmarks;

import java.util.List;

import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkTarget;

/** The saved query folders (a view on BookmarkTarget.QUERY_FOLDERS). */
public final class BookmarkManager {

	private static final BookmarkManager INSTANCE = new BookmarkManager();

	private BookmarkManager() {
	}

	public static BookmarkManager getInstance() {
		return INSTANCE;
	}

	public List<BookmarkFolder> getBookmarks() {
		return BookmarkTarget.QUERY_FOLDERS.getAll();
	}
}
