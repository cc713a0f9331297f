/*
 * Gives one shared, eagerly created access point to the saved collection queries, reading them
 * from BookmarkTarget.DOCUMENTS on every call.
 */
package t3.utils.bookmarks;

import java.util.List;

import t3.eldanex.gui.store.BookmarkTarget;
import t3.utils.sharing.ResourceSharePayloadD;

/** The saved collection queries (a view on BookmarkTarget.DOCUMENTS). */
public final class CommonBookmarkManager {

	private static final CommonBookmarkManager INSTANCE = new CommonBookmarkManager();

	/**
	 * Private, so the instance from getInstance is the only one.
	 */
	private CommonBookmarkManager() {
	}

	public static CommonBookmarkManager getInstance() {
		return INSTANCE;
	}

	public List<ResourceSharePayloadD> getBookmarks() {
		return BookmarkTarget.DOCUMENTS.getAll();
	}
}
