/*
 * Saves and reopens the main tab area's tabs through the state node "TabArea". restore takes the
 * state saved last time and reopens each child state as a tab, rebuilding its content through
 * Restorable.restore. It then binds capture to the node, so the tabs present at save time are what
 * gets saved. capture stores one child state per tab that yields one, plus the titles and the
 * index of the active tab, counted among saved tabs only.
 */
package t3.utils.widgets.tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.state.LayoutState;
import t3.utils.state.Restorable;
import t3.utils.state.RestoreContext;
import t3.utils.state.SavedState;
import t3.utils.state.StateNode;
import t3.utils.state.StateStore;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;

/**
 * The saved tabs of the main tab area: one child state per tab whose content saves one, with the
 * tab titles and the selected tab. Kept in the state node "TabArea".
 */
public class TabAreaState extends SavedState {

	static final String NODE_ID = "TabArea";

	public TabAreaState() {
	}

	public TabAreaState(Map<String, ?> values) {
		super(values);
	}

	/**
	 * Reopens the tabs saved at the last exit in the area and makes the area's tabs saved at
	 * this exit. A tab whose content cannot be rebuilt (a feature without licence, a class gone)
	 * is left out. The hook is set on the area when it has none.
	 */
	public static void restore(TabArea area, Consumer<? super Tab> folderHook) {
		// A hook already on the area is kept. The given one is used only when the area has none,
		// and setFolderHook runs it at once.
		if (area.getFolderHook() == null && folderHook != null) {
			area.setFolderHook(folderHook);
		}
		StateNode node = StateStore.getInstance().node(NODE_ID);
		// A null result means there is nothing to reopen.
		LayoutState saved = node.takeState();
		if (saved != null) {
			reopen(area, saved);
		}
		// The lambda runs at save time, not now, so it also covers the reopened tabs and any
		// opened later.
		node.bind(() -> capture(area));
	}

	private static void reopen(TabArea area, LayoutState saved) {
		TabDocument document = area.getDocument();
		// Missing or mistyped values fall back to no titles and to -1. Since -1 matches no index,
		// the first tab is then shown.
		List<?> titles = saved.get("titles") instanceof List ? (List<?>) saved.get("titles") : List.of();
		int selected = saved.get("selected") instanceof Number ? ((Number) saved.get("selected")).intValue() : -1;
		List<LayoutState> children = new ArrayList<>(saved.getChildren());
		ClosableTab selectedTab = null;
		for (int i = 0; i < children.size(); i++) {
			ClosableTab tab = area.addTab(document);
			tab.setShowClose(true);
			// Arguments come in name/value pairs: the content's factory finds the document as
			// "parent", the area's owner as "appWindow" and the new item as "tabItem".
			RestoreContext context = new RestoreContext("parent", document, "appWindow", area.getOwner(), "tabItem", tab);
			Object content = Restorable.restore(children.get(i), context);
			// A null content, one that is not a Control, or one already disposed means the tab
			// could not be rebuilt, so its empty item is dropped.
			if (!(content instanceof Control) || ((Control) content).isDisposed()) {
				Logger.info("Saved tab {} not reopened", children.get(i).getType());
				tab.dispose();
				continue;
			}
			// The content may dispose the item itself while restoring, leaving nothing to finish.
			if (tab.isDisposed()) {
				continue;
			}
			// A content that already attached itself to the item is left alone.
			if (tab.getControl() == null) {
				tab.setControl(content);
			}
			// The saved title is used only when the content set none. The indices line up because
			// capture writes titles and children in the same order.
			if (tab.getText().isEmpty() && i < titles.size() && titles.get(i) != null) {
				tab.setText(titles.get(i).toString());
			}
			// selected indexes the saved children, so a failed tab before it does not shift it. If
			// the selected tab itself failed, the first remaining tab is shown.
			if (i == selected) {
				selectedTab = tab;
			}
		}
		if (selectedTab != null) {
			area.showTab(selectedTab);
		} else if (document.getItemCount() > 0) {
			area.showTab(document.getItems()[0]);
		}
	}

	/** The state of the area's tabs now. */
	static TabAreaState capture(Tab area) {
		// There is nothing to capture once the area is disposed.
		if (area.isDisposed()) {
			return null;
		}
		TabAreaState state = new TabAreaState();
		List<String> titles = new ArrayList<>();
		ClosableTab active = area.getActiveItem();
		for (ClosableTab tab : area.getTabs()) {
			TabContent<?> content = tab.getContent();
			LayoutState tabState = content == null ? null : content.captureTabState();
			if (tabState == null) {
				continue;
			}
			tabState.setOwner(content.getClass());
			if (tab == active) {
				// Written before this tab's title is added, so titles.size() is the index the tab
				// gets. Example: with two tabs saved before it, selected is 2.
				state.put("selected", titles.size());
			}
			titles.add(tab.getText());
			state.addChild(tabState);
		}
		state.put("titles", titles);
		return state;
	}
}
