/*
 * Usage-log values naming where adding or editing a saved query began.
 */
package t3.utils.tracking.analytics.events;

/** Where a saved query was added or edited from (usage log). */
public enum BookmarkTrigger {
	NEW_QUERY_BUTTON,
	QUERIES_QUICK_EDIT_BUTTON
}
