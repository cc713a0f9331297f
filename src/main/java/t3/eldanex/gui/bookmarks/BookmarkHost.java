package t3.eldanex.gui.bookmarks;

/** An editor whose query can be saved as a saved query and loaded from one. */
public interface BookmarkHost {

	/** Saves the editor's query: updates the loaded saved query, or asks where to save a new one. */
	void saveQuery();

	/** Saves the editor's query under a new name. */
	void saveQueryAs();

	/** Lets the user pick a saved query to load. */
	void openLoadQueryDialog();
}
