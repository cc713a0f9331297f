/*
 * Licensed features, each with the display name used in refusal messages. Nothing is stored per
 * feature: isEnabled asks FeatureGate, so the answer follows whatever licence status is current at
 * the moment of the call.
 */
package t3.utils;

/**
 * The licensed features. Each is on only while the licence in force grants it; with no licence
 * every one is off.
 */
public enum Feature {
	COLLECTION_TAB("Collection tab"),
	INTELLISHELL("IntelliShell"),
	SQL_QUERY("SQL Query"),
	AGGREGATION_EDITOR("Aggregation Editor"),
	MAP_REDUCE("Map-Reduce"),
	COMPARE_AND_SYNC("Data Compare and Sync"),
	SCHEMA_EXPLORER("Schema Explorer"),
	RESCHEMA("Reschema"),
	TASKS("Tasks"),
	TASK_SCHEDULING("Task scheduling"),
	DATA_MASKING("Data Masking"),
	SQL_MIGRATION("SQL Migration"),
	SQL_IMPORT("SQL Import"),
	ORACLE_DB("Oracle connections"),
	SYBASE_DB("Sybase connections"),
	PYLO("Pylo scripts"),
	USERS_TAB("User Manager"),
	ROLES_TAB("Role Manager"),
	HISTORY_BOOKMARK_MANAGER("Query Manager"),
	TEAM_SHARING("Team Sharing"),
	READ_ONLY_LOCK("Read-only connections"),
	GRIDFS_TAB("GridFS"),
	GRIDFS_BUCKET_MANAGEMENT("GridFS bucket management"),
	VALUE_SEARCH("Value Search"),
	SERVER_STATUS_CHARTS("Server status charts");

	private final String displayName;

	Feature(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Whether the licence in force grants this feature. */
	public boolean isEnabled() {
		// Goes through FeatureGate.isEnabled, which initializes the gate when needed, so it works
		// before any explicit setup.
		return FeatureGate.isEnabled(this);
	}
}
