/*
 * Names the two ways of applying: a double-click in the history, or its Load button.
 */
package t3.utils.bookmark.ui;

/** How a saved query was applied from the manager dialog (for the usage log). */
public enum ApplyTrigger {
	QUERY_HISTORY_DOUBLE_CLICK, QUERY_HISTORY_LOAD_BUTTON
}
