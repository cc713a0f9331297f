/*
 * A single shared instance that lists the saved IntelliShell scripts by reading the shell items
 * from the bookmark store on every call.
 */
package t3.eldanex.gui.intellishell;

import java.util.ArrayList;
import java.util.List;

import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;

/** The saved IntelliShell scripts (a view on the bookmark store). */
public final class IntelliShellBookmarkManager {

	private static final IntelliShellBookmarkManager INSTANCE = new IntelliShellBookmarkManager();

	private IntelliShellBookmarkManager() {
	}

	public static IntelliShellBookmarkManager getInstance() {
		return INSTANCE;
	}

	public List<QueryBookmark> getBookmarks() {
		// A new list is built each time, so changing the returned list does not change the store's
		// list.
		return new ArrayList<>(BookmarkTarget.SHELL_ITEMS.getAll());
	}
}
