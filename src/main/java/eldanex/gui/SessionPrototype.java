/*
 * Builds a read-only tab on a Driver. create runs the constructor and then postCreate, so callers
 * should go through create. The constructor sets the title, builds the content and locks the tab.
 * When auto-load is on, it also queues a query on the display thread. refresh and loadData hand
 * off to the inherited query and paging code.
 */
package eldanex.gui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.utils.TabKind;
import t3.utils.TabTitles;
import t3.utils.connman.Connection;
import t3.utils.connman.Driver;
import t3.utils.settings.AppSettings;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ClosableTab;

/** The tab of a view: the collection tab's query and paging on the view, read-only. */
public class SessionPrototype extends ActivePrototype {
	private final Driver view;

	public static SessionPrototype create(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			ClosableTab tabItem, String databaseName, Driver view) {
		SessionPrototype tab = new SessionPrototype(parent, appWindow, connection, tabItem, databaseName, view);
		tab.postCreate();
		return tab;
	}

	protected SessionPrototype(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			ClosableTab tabItem, String databaseName, Driver view) {
		super(parent, appWindow, connection, tabItem, databaseName, view.getName());
		this.view = view;
		updateTabTitle();
		initContent();
		applyReadOnlyLock();
		if (AppSettings.getInstance().isAutoLoadEnabled()) {
			// asyncExec queues the query to run later on the display thread, after the constructor
			// and postCreate have returned. The guard drops it if the tab was disposed in the
			// meantime or the query is no longer deferred.
			Display.getCurrent().asyncExec(() -> {
				if (!isDisposed() && queryDeferred) {
					runQuery();
				}
			});
		}
	}

	@Override
	protected TargetKind getTargetKind() {
		return TargetKind.VIEW;
	}

	@Override
	protected void updateTabTitle() {
		ClosableTab tabItem = getTabItem();
		// A missing or disposed tab item is skipped, so a title update after the tab has closed
		// does nothing.
		if (ItemUtils.isNullOrDisposed(tabItem)) {
			return;
		}
		TabTitles.apply(tabItem, TabKind.VIEW, Connection.formatDatabaseLabel(getConnection(), databaseName),
				Connection.formatCollectionLabel(getConnection(), databaseName, collectionName));
	}

	/** A view cannot be written: the tab is always read-only. */
	@Override
	protected void applyReadOnlyLock() {
		setReadOnly(true, true);
	}

	@Override
	protected String resolveName(String name) {
		return name;
	}

	/** Runs the query again on the current page. */
	public void refresh() {
		runQuery();
	}

	/** Sets the page size and page; runs the query when run is set. */
	public void loadData(int pageSize, int page, boolean run) {
		refreshLayout(pageSize, page, run);
	}
}
