/*
 * Reads the open panels of a tab area each time it is asked instead of keeping its own list, so
 * results always follow the area's current tabs.
 */
package t3.utils.context.panel;

import java.util.ArrayList;
import java.util.List;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;

/** The panels open in a tab area: their contents and the active one. */
public class TabPanelModel {

	private final Tab area;

	public TabPanelModel(Tab area) {
		this.area = area;
	}

	public TabContent<?> getActiveContent() {
		// A disposed area is not asked; the answer is then null.
		return area.isDisposed() ? null : area.getActiveContent();
	}

	public List<TabContent<?>> getContents() {
		List<TabContent<?>> contents = new ArrayList<>();
		if (!area.isDisposed()) {
			for (ClosableTab tab : area.getTabs()) {
				// Tabs without content are skipped, and a disposed area gives an empty list.
				if (tab.getContent() != null) {
					contents.add(tab.getContent());
				}
			}
		}
		return contents;
	}
}
