package t3.eldanex.gui.shell;

import t3.eldanex.gui.store.QueryBookmark;

/** A tab content that can take a saved query into its editor. */
public interface QueryAcceptor {

	/** Puts the saved query's text into the editor; viewed tells it was opened for viewing. */
	void openBookmark(QueryBookmark bookmark, boolean viewed);
}
