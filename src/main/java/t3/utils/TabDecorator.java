/*
 * Titles index and GridFS tabs: info joins the type's prefix to TabTitles' text and tool tip, and
 * decorate applies the result to a live tab.
 */
package t3.utils;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabInfo;

/** Titles of tabs of a given type: "Index: shop.orders", with a tool tip naming both. */
public final class TabDecorator {

	private TabDecorator() {
	}

	public static TabInfo info(TabType type, String databaseLabel, String collectionLabel) {
		// Example: INDEX with "shop" and "orders" gives "Index: shop.orders" and a tool tip whose
		// first line is "Index".
		return new TabInfo(type.getPrefix() + ": " + TabTitles.text(databaseLabel, collectionLabel),
				TabTitles.toolTip(type.getPrefix(), databaseLabel, collectionLabel));
	}

	public static void decorate(ClosableTab tab, TabType type, String databaseLabel, String collectionLabel) {
		// Null or disposed tabs are skipped.
		if (tab != null && !tab.isDisposed()) {
			tab.setTabInfo(info(type, databaseLabel, collectionLabel));
		}
	}
}
