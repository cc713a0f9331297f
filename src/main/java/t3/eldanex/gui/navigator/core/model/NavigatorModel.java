/*
 * Reads the connection nodes from the main window's app on each call, falling back to a fresh
 * empty list when the window or its app is not there yet.
 */
package t3.eldanex.gui.navigator.core.model;

import java.util.ArrayList;
import java.util.List;

import eldanex.gui.ConnectionTreeActions;

/** The open connections as the main window's tree shows them, for other trees to show too. */
public class NavigatorModel {

	/** The navigator's node list (connection nodes); an empty list before the window exists. */
	public List getConnection() {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		return window == null || window.getApp() == null ? new ArrayList<>() : window.getApp().getNavigatorNodes();
	}
}
