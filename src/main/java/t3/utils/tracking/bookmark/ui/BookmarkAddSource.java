/*
 * Usage-log value for adding a saved query from a context menu.
 */
package t3.utils.tracking.bookmark.ui;

/** Where a saved query was added from in My Resources (for the usage log). */
public enum BookmarkAddSource {
	NEW_QUERY_CONTEXT_MENU
}
