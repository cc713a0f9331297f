/*
 * Handles a click on one entry of the recent-connections drop-down by logging the use and asking
 * the application to connect to that entry's connection, tagged as coming from the recent list.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.usage.UsageLogger;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectTrigger;

class RecentConnectionListener extends SelectionAdapter {
	final ConnectionInfo connection;
	final RecentConnectionsListener parentListener;

	RecentConnectionListener(RecentConnectionsListener parentListener,ConnectionInfo connection) {
		this.parentListener=parentListener;
		this.connection=connection;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logOpenedConnectionFromToolbarDropDown();
		GlobalToolBar.appWindow.getApp().connect(connection,true,ConnectTrigger.RECENT_CONNECTION);
	}
}
