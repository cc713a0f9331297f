/*
 * Adds a configurable title to ConnectionTab. updateTitle stores a name, kind and prefix, and
 * refreshTitle rebuilds the tab text and tool tip from them plus the database and collection
 * names. initializeTab titles the tab once and hooks the folder's Selection event, so onActivated
 * (by default a title refresh) runs each time this tab is selected. restoreState passes straight
 * through to restoreConnection.
 */
package t3.utils.widgets.tabs;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import eldanex.gui.TargetKind;
import t3.utils.connman.Connection;
import t3.utils.gui.TabContent;
import t3.utils.swt.tabs.ClosableTab;

/**
 * A connection tab whose state is saved at exit and restored at start, titled
 * "prefix database.name" and told when its tab is selected.
 */
public abstract class BaseTab extends ConnectionTab implements TabContent<Object> {

	private String titleName;
	private TargetKind titleKind;
	private String titlePrefix = "";

	protected BaseTab(Composite parent, int style, Connection connection) {
		super(parent, style, connection);
	}

	/** Whether the tab shows its input page rather than results. */
	public abstract boolean isInputShowing();

	/** Finishes a tab built anew: titles it and follows the selection of its folder. */
	public void initializeTab() {
		refreshTitle();
		ClosableTab tab = getTabItem();
		if (tab != null) {
			// The listener sits on the folder, so it sees every selection. It acts only for this
			// item, and only while this composite is not disposed.
			tab.getParent().addListener(SWT.Selection, event -> {
				if (event.item == tab && !isDisposed()) {
					onActivated();
				}
			});
		}
	}

	/** Called when the tab is selected. */
	protected void onActivated() {
		refreshTitle();
	}

	/** The composite the tab's pages are shown in. */
	public Composite getContentArea() {
		return this;
	}

	/** Titles the tab "prefix database.name" with the kind in the tool tip. */
	public void updateTitle(String name, TargetKind kind, String prefix) {
		titleName = name;
		titleKind = kind;
		titlePrefix = prefix == null ? "" : prefix;
		refreshTitle();
	}

	public void refreshTitle() {
		ClosableTab tab = getTabItem();
		if (tab == null || tab.isDisposed()) {
			return;
		}
		String database = getDatabaseName() == null ? "" : getDatabaseName();
		// A name set by updateTitle wins over the collection name. With neither, the title is the
		// database alone.
		String name = titleName != null ? titleName : getCollectionName();
		// Example: prefix "* " and database "shop" give "* shop" with no name, or "* shop.items"
		// with name "items".
		tab.setText(titlePrefix + (name == null ? database : database + "." + name));
		if (titleKind != null) {
			// Turns the enum name into sentence case with spaces, so a constant named ABC_DEF
			// becomes "Abc def". Without a kind, the tool tip is left as it was.
			String kind = titleKind.name().charAt(0) + titleKind.name().substring(1).toLowerCase().replace('_', ' ');
			tab.setToolTipText(kind + ": " + database + (name == null ? "" : "." + name));
		}
	}

	/** Gets the connection saved in the state back, then calls back with it. */
	protected void restoreState(Map<String, ?> state, Consumer<Connection> then) {
		restoreConnection(state, then);
	}
}
