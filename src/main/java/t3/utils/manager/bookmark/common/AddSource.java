/*
 * The three ways a saved query can be added, as recorded for usage.
 */
package t3.utils.manager.bookmark.common;

/** Where a saved query was added from (for the usage log). */
public enum AddSource {
	KEYBOARD_SHORTCUT, DUPLICATE_QUERY_BUTTON, CONTEXT_MENU
}
