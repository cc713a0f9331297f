/*
 * Static helpers that place a drop-down menu under a toolbar button and empty a menu before it is
 * filled again.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Helpers for the SQL tab's drop-down buttons and menus.
 */
final class DropDownMenus {

	private DropDownMenus() {
	}

	/** Shows the menu below the tool item. */
	static void showBelow(ToolBar toolBar, ToolItem item, Menu menu) {
		Rectangle bounds = item.getBounds();
		// Item bounds are relative to the toolbar, so the item's bottom-left corner is converted
		// to display coordinates, which Menu.setLocation expects.
		Point point = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
		menu.setLocation(point);
		menu.setVisible(true);
	}

	/** Removes the menu's items. */
	static void clear(Menu menu) {
		// Every item is disposed, leaving the menu empty for the caller to refill.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
	}
}
