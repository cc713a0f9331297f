/*
 * Base for a tab panel working on a connection, a database and a collection, whose state survives
 * a restart. The subclass supplies the saved state through getState2, which captureTabState
 * returns. Its save helpers fill a map through TabStateSupport with the connection id, the
 * registered field values, the sash weights and the title prefix. When the panel is rebuilt, the
 * subclass constructor registers its fields and then calls finishSetup, which refills those fields
 * and sashes from the state being restored. restoreConnection resolves the saved connection and
 * later releases the callbacks queued with whenConnectionRestored.
 */
package t3.utils.swt.tabs;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import t3.utils.connman.Connection;
import t3.utils.persistence.PersistedState;
import t3.utils.state.LayoutState;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * A tab panel on a connection whose state, from {@link #getState2()}, is saved at exit; it is
 * rebuilt at start by its (state, RestoreContext) constructor. The connection is saved by id,
 * registered fields by key, and the sash weights; finishSetup fills fields and sashes back while
 * the panel is being restored.
 */
public abstract class TabPanelBase extends Composite implements ConnectionTabContent {

	/**
	 * The key the title prefix is saved under, next to the keys of TabStateSupport in the same
	 * map.
	 */
	private static final String TITLE_PREFIX = "titlePrefix";

	/**
	 * Holds the connection, the registered fields and the restore callbacks for this panel.
	 */
	private final TabStateSupport support;
	private String databaseName;
	private String collectionName;
	/**
	 * Never null; setTitlePrefix turns null into "".
	 */
	private String titlePrefix = "";
	private boolean restored;

	protected TabPanelBase(Composite parent, int style, Connection connection) {
		super(parent, style);
		support = new TabStateSupport(this, connection);
	}

	/** The state saved at exit. */
	public abstract PersistedState getState2();

	@Override
	public LayoutState captureTabState() {
		return getState2();
	}

	@Override
	public Connection getConnection() {
		return support.getConnection();
	}

	public void setConnection(Connection connection) {
		support.setConnection(connection);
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

	/** Finishes a panel opened anew (not restored): titles its tab. */
	public void completeCreation() {
		// Titling needs the tab, so this has to run after the panel has been set on its
		// ClosableTab.
		refreshTabTitle();
		layout(true, true);
	}

	/** Ends the constructor: while restoring, the registered fields and sashes are filled back. */
	protected void finishSetup() {
		// Only fields registered and sash forms created before this call are filled, so it must
		// come last in the subclass constructor.
		LayoutState restoring = TabStateSupport.restoring();
		if (restoring != null) {
			support.applyFields(restoring);
			support.applySashWeights(restoring);
		}
	}

	/** Marks a panel rebuilt from a saved state. */
	protected void markRestored() {
		restored = true;
	}

	public String getTitlePrefix() {
		return titlePrefix;
	}

	protected void setTitlePrefix(String prefix) {
		titlePrefix = prefix == null ? "" : prefix;
	}

	/** Titles the tab "prefix database.collection" (the database alone without a collection). */
	public void updateTabTitle(String collectionTitle) {
		ClosableTab tab = getTabItem();
		if (tab == null || tab.isDisposed()) {
			return;
		}
		// A missing database name becomes an empty string rather than the text "null".
		String database = getDatabaseName() == null ? "" : getDatabaseName();
		// With prefix "copy: ", database "db" and collection "users", the title is "copy:
		// db.users". With a null or empty collection, it is "copy: db".
		tab.setText(titlePrefix + (collectionTitle == null || collectionTitle.isEmpty() ? database : database + "." + collectionTitle));
	}

	protected void refreshTabTitle() {
		updateTabTitle(getCollectionName());
	}

	/** Tells the panel's listeners (SWT.Modify) that its state changed (modified, linked ...). */
	protected void fireStateChanged() {
		if (!isDisposed()) {
			// Listeners added with SWT.Modify are told; the event carries no detail, so they must
			// query the panel.
			notifyListeners(SWT.Modify, new Event());
		}
	}

	/** Saves the control's value under the key with the panel's state. */
	protected void initCollectionPanelName(Control field, String key) {
		support.registerField(field, key);
	}

	protected void saveTabState(Map<String, Object> state) {
		support.saveFields(state);
	}

	protected void storeConnection(Map<String, Object> state) {
		support.saveConnection(state);
	}

	protected void saveSettings(Map<String, Object> state) {
		state.put(TITLE_PREFIX, titlePrefix);
	}

	protected void restoreSettings(Map<String, ?> state) {
		// Only a String value is taken; a missing or other value keeps the current prefix.
		if (state.get(TITLE_PREFIX) instanceof String) {
			setTitlePrefix((String) state.get(TITLE_PREFIX));
		}
	}

	protected void saveLayoutState(Map<String, Object> state) {
		support.saveSashWeights(state);
	}

	/** Gets the saved connection back; callbacks given to whenConnectionRestored then run. */
	protected void restoreConnection(Map<String, ?> state) {
		support.restoreConnection(state);
	}

	protected void whenConnectionRestored(Map<String, ?> state, Consumer<Connection> then) {
		support.whenConnectionRestored(then);
	}
}
