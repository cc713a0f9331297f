/*
 * Stores the named values a tab is restored with, kept by the inherited StateContext store. When
 * built with of(area), it also answers for the connection, database and collection of whatever tab
 * that area currently shows. The area is read again on every call, so the answers follow the
 * selection. When the area is absent or disposed, or its selected content is not a
 * ConnectionTabContent, each getter falls back to the stored values under "connection", "database"
 * and "collection".
 */
package t3.utils.tabs;

import java.util.Map;

import t3.utils.connman.Connection;
import t3.utils.state.StateContext;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * The context of tabs: the named values a tab is restored with (getParameter), and, for the
 * context of a tab area, the connection, database and collection of the tab selected there.
 */
public class TabContext extends StateContext {

	/**
	 * Marked transient, so Java serialization skips it. Every public constructor leaves it null,
	 * so those contexts only ever answer from their stored values.
	 */
	private final transient Tab area;

	public TabContext() {
		area = null;
	}

	public TabContext(Object... keysAndValues) {
		super(keysAndValues);
		area = null;
	}

	public TabContext(Map<String, ?> values) {
		super(values);
		area = null;
	}

	private TabContext(Tab area) {
		this.area = area;
	}

	/** The context of the tab selected in the area, followed as the selection changes. */
	public static TabContext of(Tab area) {
		return new TabContext(area);
	}

	public Object getParameter(String key) {
		return get(key);
	}

	/** The selected tab's content, or null. */
	public TabContent<?> getActiveContent() {
		// Checking isDisposed before asking for content keeps a closed area from being queried.
		return area == null || area.isDisposed() ? null : area.getActiveContent();
	}

	private ConnectionTabContent activeTarget() {
		TabContent<?> content = getActiveContent();
		return content instanceof ConnectionTabContent ? (ConnectionTabContent) content : null;
	}

	public Connection getConnection() {
		ConnectionTabContent target = activeTarget();
		return target != null ? target.getConnection() : (Connection) get("connection");
	}

	public String getDatabaseName() {
		ConnectionTabContent target = activeTarget();
		return target != null ? target.getDatabaseName() : (String) get("database");
	}

	public String getDatabase() {
		return getDatabaseName();
	}

	public String getCollectionName() {
		ConnectionTabContent target = activeTarget();
		return target != null ? target.getCollectionName() : (String) get("collection");
	}
}
