/*
 * Lets callers read a tab's connection, database and collection without knowing the tab's concrete
 * class.
 */
package t3.utils.widgets.tabs;

import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabContent;

/** Tab content working on a connection, database and collection. */
public interface ConnectionTabContent extends TabContent<Object> {

	Connection getConnection();

	String getDatabaseName();

	String getCollectionName();
}
