/*
 * Holds the shared state of the read-only info tabs: the connection plus an optional database and
 * collection, which subclasses fill by implementing refresh(). The getters answer
 * ConnectionTabContent, so the rest of the window can tell which connection, database and
 * collection a tab belongs to. activate() brings the tab to the front.
 */
package t3.eldanex.gui.views;

import org.eclipse.swt.widgets.Composite;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * Base of the read-only information tabs (server info, server status, index properties): a tab
 * on a connection, a database and maybe a collection, whose content is loaded by refresh().
 */
public abstract class InfoView extends Composite implements ConnectionTabContent {
	protected final ConnectionTreeActions appWindow;
	private Connection connection;
	private String databaseName;
	private String collectionName;

	protected InfoView(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		// Style 0 means no SWT style bits; subclasses set their own layout.
		super(parent, 0);
		this.appWindow = appWindow;
		this.connection = connection;
	}

	/** Loads (again) what the view shows. */
	public abstract void refresh();

	/** Selects the view's tab and gives the view the focus. */
	public void activate() {
		ClosableTab tab = getTabItem();
		// The tab can be missing or already disposed; then only the focus is set.
		if (tab != null && !tab.isDisposed()) {
			tab.getFolder().setSelection(tab);
		}
		setFocus();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
