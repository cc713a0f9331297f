/*
 * Wraps a map from closing tabs to their contents. The getters return fresh list copies that
 * callers may change, but the map is held as given, so later changes to it show through.
 */
package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;

/** Tabs being closed together, with their contents. */
public final class ClosedItems {

	private final Map<ClosableTab, TabContent<?>> items;

	public ClosedItems(Map<ClosableTab, TabContent<?>> items) {
		this.items = items;
	}

	public List<ClosableTab> getTabs() {
		return new ArrayList<>(items.keySet());
	}

	public List<TabContent<?>> getContents() {
		return new ArrayList<>(items.values());
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
