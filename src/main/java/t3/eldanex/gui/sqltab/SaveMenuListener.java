/*
 * Disposes the save menu's items and asks the panel to add the four save entries again every time
 * the menu opens, so the items are built fresh and never duplicated.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Fills the save menu each time it shows: save query, save query as, save file, save file as.
 */
final class SaveMenuListener extends MenuAdapter {

	private final SqlTabPanel panel;
	private final Menu menu;

	SaveMenuListener(SqlTabPanel panel, Menu menu) {
		this.panel = panel;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		DropDownMenus.clear(menu);
		panel.addSaveQueryMenuItem(menu);
		panel.addSaveQueryAsMenuItem(menu);
		panel.addSaveFileMenuItem(menu);
		panel.addSaveFileAsMenuItem(menu);
	}
}
