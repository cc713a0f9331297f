/*
 * Usage-log value for opening a saved query by double-click.
 */
package t3.utils.tracking.bookmark.ui;

/** Where a saved query was opened from in My Resources (for the usage log). */
public enum BookmarkApplySource {
	MY_QUERIES_DOUBLE_CLICK
}
