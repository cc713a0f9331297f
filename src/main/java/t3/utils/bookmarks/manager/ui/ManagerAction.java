/*
 * Lists the four buttons or prompts through which a query gets saved.
 */
package t3.utils.bookmarks.manager.ui;

/** The user action that saved a query (for the usage log and the save callbacks). */
public enum ManagerAction {
	QUERY_SAVE_BUTTON, QUERY_SAVE_AS_BUTTON, QUERY_SAVE_UNSAVED_CHANGES, HISTORY_SAVE_BUTTON
}
