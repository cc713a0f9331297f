/*
 * Eager singleton over the SQL_QUERIES bookmark target.
 */
package t3.eldanex.gui.sqltab;

import java.util.ArrayList;
import java.util.List;

import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;

/**
 * The locally saved SQL queries.
 */
public final class SqlBookmarkManager {

	private static final SqlBookmarkManager INSTANCE = new SqlBookmarkManager();

	private SqlBookmarkManager() {
	}

	public static SqlBookmarkManager getInstance() {
		return INSTANCE;
	}

	public List<QueryBookmark> getBookmarks() {
		// Returns a new list, so the caller may change it without changing what getAll returned.
		return new ArrayList<>(BookmarkTarget.SQL_QUERIES.getAll());
	}
}
