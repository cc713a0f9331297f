/*
 * Lists the global toolbar's buttons, each with a fixed label and tool tip, and derives each
 * button's log id from its constant name.
 */
package t3.utils;

import java.util.Locale;

/** The global toolbar's buttons: label, tooltip and an id for the usage log. */
public enum ToolBarAction {
	CONNECT("Connect", "Connect to a MongoDB server"),
	COLLECTION("Collection", "Open a collection tab"),
	INTELLISHELL("IntelliShell", "Open a script tab"),
	SQL("SQL", "Query with SQL"),
	AGGREGATE("Aggregate", "Open the aggregation editor"),
	MAPREDUCE("Map-Reduce", "Open the map-reduce editor"),
	COMPARE("Compare", "Compare two collections"),
	SCHEMA("Schema", "Analyse a collection's schema"),
	RESCHEMA("Reschema", "Reshape collections"),
	TASKS("Tasks", "Show the saved tasks"),
	EXPORT("Export", "Export data"),
	IMPORT("Import", "Import data"),
	DATAMASKING("Data Masking", "Mask the data of collections"),
	SQLMIGRATION("SQL Migration", "Migrate data between SQL and MongoDB"),
	USERS("Users", "Manage users"),
	ROLES("Roles", "Manage roles"),
	FEEDBACK("Feedback", "Send feedback"),
	RESUME_TRIAL("Resume Trial", "Resume the paused trial"),
	WANT_MORE("Want More?", "See what a licence adds"),
	GO_TO_FREE("Go to Free", "Leave the trial for the free tier"),
	DISABLE_TRIAL("Disable Trial", "End the trial");

	private final String name;
	private final String toolTipText;

	ToolBarAction(String name, String toolTipText) {
		this.name = name;
		this.toolTipText = toolTipText;
	}

	/**
	 * The button label, which is separate from Enum.name().
	 */
	public String getName() {
		return name;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	/** e.g. "connect", "resume_trial". */
	public String getId() {
		// Built from the constant name rather than the label, so renaming a constant changes the
		// logged id: MAPREDUCE gives "mapreduce" though its label is "Map-Reduce". The root locale
		// keeps the lower-casing the same under every default locale.
		return name().toLowerCase(Locale.ROOT);
	}
}
