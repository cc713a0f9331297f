/*
 * Base of tab contents bound to a connection, database and collection. The database and collection
 * names are kept here. The connection, and the saving and restoring of fields, sash weights and
 * connection, are delegated to a TabStateSupport made in the constructor. A new tab calls
 * afterCreate to title itself and register for saving. A restored tab calls prepareTab while
 * TabStateSupport reports a restore in progress, and restoreConnection to get its connection back.
 */
package t3.utils.widgets.tabs;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import t3.utils.connman.Connection;
import t3.utils.connman.session.Session;
import t3.utils.connman.version.ServerVersion;
import t3.utils.state.LayoutState;
import t3.utils.state.RestorableTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabStateSupport;

/**
 * A tab content on a connection, database and collection, saved at exit and rebuilt at start by
 * its state's factory. The connection is saved by id and comes back through restoreConnection;
 * registered fields are saved by key and filled in again by prepareTab while restoring.
 */
public abstract class ConnectionTab extends Composite implements ConnectionTabContent, RestorableTab {

	private final TabStateSupport support;
	private String databaseName;
	private String collectionName;

	protected ConnectionTab(Composite parent, int style, Connection connection) {
		super(parent, style);
		// support is final and set here, so it is non-null for every call made after construction.
		support = new TabStateSupport(this, connection);
	}

	@Override
	public Connection getConnection() {
		return support.getConnection();
	}

	public void setConnection(Connection connection) {
		support.setConnection(connection);
	}

	/** The id of the tab's connection, or null. */
	public UUID getConnectionId() {
		Connection connection = getConnection();
		return connection == null ? null : connection.getId();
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

	/** The colour the tab is marked with (its connection's), or null. */
	public abstract Color getColor();

	/** Whether the tab works on a new object (not yet on the server). */
	public boolean isNew() {
		return false;
	}

	/** Titles the tab "database.collection". */
	public void updateTabItem() {
		ClosableTab tab = getTabItem();
		// Does nothing once the item is disposed, and sets no prefix or tool tip. Example: a null
		// database with collection "items" gives ".items".
		if (tab != null && !tab.isDisposed()) {
			String database = getDatabaseName() == null ? "" : getDatabaseName();
			tab.setText(getCollectionName() == null ? database : database + "." + getCollectionName());
		}
	}

	/** Saves the field's value under the key with the tab's state. */
	protected void registerField(Control field, String key) {
		support.registerField(field, key);
	}

	/** While the tab is being restored, fills the registered fields and sashes from its state. */
	protected void prepareTab() {
		// restoring() is read statically, so prepareTab has an effect only when called during a
		// restore. At other times the fields keep their current values.
		LayoutState restoring = TabStateSupport.restoring();
		if (restoring != null) {
			support.applyFields(restoring);
			support.applySashWeights(restoring);
		}
	}

	protected void saveConnectionState(Map<String, Object> state) {
		support.saveConnection(state);
	}

	/** Saves the registered fields and the sash weights. */
	protected void saveTabState(Map<String, Object> state) {
		support.saveFields(state);
		support.saveSashWeights(state);
	}

	/** Gets the saved connection back; then it is the tab's and the callback runs with it. */
	protected void restoreConnection(Map<String, ?> state, Consumer<Connection> then) {
		// The callback is installed before the restore starts, so it is in place even if the
		// restore completes within the call.
		support.whenConnectionRestored(then);
		support.restoreConnection(state);
	}

	/** Finishes a tab opened anew (not restored): titles it and registers it to be saved at exit. */
	protected void afterCreate() {
		updateTabItem();
		register();
	}

	/** Whether the tab's connection is to a server of at least that version. */
	public boolean supportsVersion(ServerVersion version) {
		// False when the tab has no connection. supportsServerVersion below is the same check.
		return getConnection() != null && getConnection().supports(version);
	}

	public boolean supportsServerVersion(ServerVersion version) {
		return supportsVersion(version);
	}

	/** Whether work can run in the session: one is given and the tab's connection is open. */
	protected boolean checkSession(Session session) {
		return session != null && getConnection() != null && getConnection().isConnected();
	}

	/** Tells the tab's listeners (SWT.Modify) that its content changed. */
	public void notifyChanged() {
		if (!isDisposed()) {
			// Skipped once the tab is disposed, because SWT widgets throw SWTException when used
			// after disposal.
			notifyListeners(SWT.Modify, new Event());
		}
	}

	/** Runs the action on the UI thread later, unless the tab is gone by then. */
	protected void runLater(Runnable action) {
		// Checked twice: before queuing, because a disposed widget throws on getDisplay, and again
		// when the action runs, because the tab can close in between.
		if (!isDisposed()) {
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) {
					action.run();
				}
			});
		}
	}

	/** Public, so that calls reach the state registration instead of SWT's package-private register(). */
	@Override
	public void register() {
		RestorableTab.super.register();
	}
}
