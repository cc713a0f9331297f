package t3.utils.bookmark.ui;

import t3.eldanex.gui.store.QueryBookmark;

/**
 * Callbacks from an item pane to the object that owns it.
 */
public interface ItemActionListener
{
	/**
	 * Called when item pane triggers refresh
	 */
	void onRefresh();
	
	/**
	 * Called when a single item is selected.
	 * 
	 * @param item - the selected item
	 */
	void onOpen(QueryBookmark item);
	
	/**
	 * Called when unloaded item might have changes
	 * 
	 * @param bookmark the bookmark to be saved
	 * @param refreshRequired whether a refresh needs to be performed
	 */
	void onSave(QueryBookmark bookmark, boolean refreshRequired);
}
