/*
 * Lists the kinds of query items, each with a long description, a short display name and an icon;
 * DEFAULT points at COLLECTION.
 */
package t3.eldanex.gui.bookmark;

import t3.utils.gui.icons.IconName;

public enum QueryKind {
	COLLECTION("Collection query", IconName.LargeQueryBookmark),
	SCRIPT("IntelliShell script", IconName.GlobalToolBarIntelliShell),
	SQL("SQL query", IconName.LargeSQLBookmark),
	AGGREGATION("Aggregation query", IconName.GlobalToolBarAggregation),
	FOLDER("Query folder", IconName.ResourceInfoPaneFolder);

	public static QueryKind DEFAULT = COLLECTION;
	private String description;
	private IconName iconType;

	private QueryKind(final String description, final IconName iconType) {
		this.description = description;
		this.iconType = iconType;
	}

	public String getDescription() {
		return description;
	}

	/** The short name of the kind, e.g. for the info bar: "Query", "SQL Query". */
	public String getDisplayName() {
		// COLLECTION has no case of its own, so it falls through to default and shows as "Query".
		switch (this) {
			case SCRIPT:
				return "Script";
			case SQL:
				return "SQL Query";
			case AGGREGATION:
				return "Aggregation";
			case FOLDER:
				return "Folder";
			default:
				return "Query";
		}
	}

	public IconName getIconType() {
		return iconType;
	}
}
