/*
 * Single shared access point to the saved aggregation queries, read from
 * BookmarkTarget.AGGREGATIONS on each call.
 */
package t3.eldanex.gui.aggregation.bookmarks;

import java.util.List;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.store.BookmarkTarget;

/** The saved aggregation queries (a view on BookmarkTarget.AGGREGATIONS). */
public final class AggregationBookmarkManager {

	/**
	 * Made eagerly and holds no state, so every caller gets the same view.
	 */
	private static final AggregationBookmarkManager INSTANCE = new AggregationBookmarkManager();

	private AggregationBookmarkManager() {
	}

	public static AggregationBookmarkManager getInstance() {
		return INSTANCE;
	}

	public List<ResourceSharePayloadB> getBookmarks() {
		return BookmarkTarget.AGGREGATIONS.getAll();
	}
}
