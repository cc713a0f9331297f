/*
 * Contract for a query editor's history: read it, remove chosen items, or clear all of it.
 */
package t3.eldanex.gui.query;

import java.util.List;

import t3.eldanex.gui.store.QueryBookmark;

/** The query history of an editor, as the history tab of the manager dialog shows it. */
public interface HistoryProvider {

	/** The history, newest first. */
	List<QueryBookmark> getHistoryItems();

	void removeHistoryItems(List<? extends QueryBookmark> items);

	void clearHistory();
}
