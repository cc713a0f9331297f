/*
 * Only one way is defined: the Edit button of the saved queries tab.
 */
package t3.utils.bookmark.ui;

/** How a saved query edit was started from the manager dialog (for the usage log). */
public enum EditTrigger {
	QUERIES_EDIT_BUTTON
}
