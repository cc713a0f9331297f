/*
 * Names the places a saved query can be opened from; it has just one value.
 */
package t3.utils.bookmark.ui.tabs;

/** Where a saved query was opened from (for the usage log). */
public enum OpenSource {
	QUERY_MANAGER_DOUBLE_CLICK
}
