/*
 * Usage-log value naming where a saved query was applied from.
 */
package t3.utils.tracking.analytics.events;

/** Where a saved query was applied from (usage log). */
public enum ManagerSource {
	QUERY_MANAGER_TOOLBAR
}
