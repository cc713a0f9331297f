/*
 * Rebuilds the load menu each time it is shown. All items are disposed first, so opening the menu
 * again never duplicates the load query and load file entries.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Fills the load menu each time it shows: load query, load file.
 */
final class LoadMenuListener extends MenuAdapter {

	private final SqlTabPanel panel;
	private final Menu menu;

	LoadMenuListener(SqlTabPanel panel, Menu menu) {
		this.panel = panel;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		DropDownMenus.clear(menu);
		panel.addLoadQueryMenuItem(menu);
		panel.addLoadFileMenuItem(menu);
	}
}
