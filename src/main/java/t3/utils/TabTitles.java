/*
 * Sets tab text and tool tips from database and collection labels. apply uses the kind's label as
 * the tool tip's first line, while update also puts the kind's prefix before the text. Both skip
 * null or disposed tabs. The text and toolTip helpers are shared with TabDecorator.
 */
package t3.utils;

import t3.utils.swt.tabs.ClosableTab;

/**
 * Titles of tabs on a database and collection: the text "database.collection" (the database
 * alone without a collection), the tool tip naming both.
 */
public final class TabTitles {

	private TabTitles() {
	}

	public static void apply(ClosableTab tab, TabKind kind, String databaseLabel, String collectionLabel) {
		if (tab == null || tab.isDisposed()) {
			return;
		}
		tab.setText(text(databaseLabel, collectionLabel));
		tab.setToolTipText(toolTip(kind.getLabel(), databaseLabel, collectionLabel));
	}

	/**
	 * Does the same as apply, under another name.
	 */
	public static void setTitles(ClosableTab tab, TabKind kind, String databaseLabel, String collectionLabel) {
		apply(tab, kind, databaseLabel, collectionLabel);
	}

	/** The title with the kind's prefix, e.g. "SQL: shop.orders". */
	public static void update(ClosableTab tab, TitleKind kind, String databaseLabel, String collectionLabel) {
		if (tab == null || tab.isDisposed()) {
			return;
		}
		tab.setText(kind.getPrefix() + text(databaseLabel, collectionLabel));
		// The tool tip's first line drops the colon and space, so prefix "SQL: " gives "SQL".
		tab.setToolTipText(toolTip(kind.getPrefix().replace(":", "").trim(), databaseLabel, collectionLabel));
	}

	static String text(String databaseLabel, String collectionLabel) {
		String database = databaseLabel == null ? "" : databaseLabel;
		// A null database becomes empty, and a null or empty collection leaves the database alone:
		// ("shop", null) gives "shop" and ("shop", "orders") gives "shop.orders".
		return collectionLabel == null || collectionLabel.isEmpty() ? database : database + "." + collectionLabel;
	}

	static String toolTip(String kind, String databaseLabel, String collectionLabel) {
		StringBuilder text = new StringBuilder(kind);
		// A null label omits its line, but an empty label still adds one. For example,
		// ("Collection", "shop", "orders") gives three lines: the kind, then "Database: shop",
		// then "Collection: orders".
		if (databaseLabel != null) {
			text.append("\nDatabase: ").append(databaseLabel);
		}
		if (collectionLabel != null) {
			text.append("\nCollection: ").append(collectionLabel);
		}
		return text.toString();
	}
}
