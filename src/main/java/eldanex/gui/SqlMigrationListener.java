/*
 * Handles both parts of a drop-down tool item. Every selection is logged for usage first. A click
 * on the button body starts the migration-to-SQL task at once. A click on the arrow builds a
 * pop-up menu offering both directions and shows it under the item.
 */
package eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.task.ui.ItemType;
import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: SQL migration. The button migrates the selection to SQL; its drop-down also
 * offers the migration from SQL.
 */
class SqlMigrationListener extends SelectionAdapter {
	final ToolItem toolItem;
	final ToolBar toolBar;

	SqlMigrationListener(ToolItem toolItem, ToolBar toolBar) {
		this.toolItem = toolItem;
		this.toolBar = toolBar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.SQLMIGRATION.getId());
		// SWT sets detail to ARROW only for the arrow of a drop-down item. Any other value is
		// treated as a click on the button itself.
		if (e.detail != SWT.ARROW) {
			GlobalToolBar.appWindow.runTaskFromSelection(ItemType.MIGRATION_TO_SQL);
			return;
		}
		// A new pop-up menu is built on every arrow click.
		Menu menu = new Menu(GlobalToolBar.appWindow.getShell(), SWT.POP_UP);
		MenuItem toSql = new MenuItem(menu, SWT.PUSH);
		toSql.setText("Migrate MongoDB to SQL");
		toSql.addListener(SWT.Selection, ev -> GlobalToolBar.appWindow.runTaskFromSelection(ItemType.MIGRATION_TO_SQL));
		MenuItem fromSql = new MenuItem(menu, SWT.PUSH);
		fromSql.setText("Migrate SQL to MongoDB");
		fromSql.addListener(SWT.Selection, ev -> GlobalToolBar.appWindow.runTaskFromSelection(ItemType.MIGRATION_FROM_SQL));
		Rectangle bounds = toolItem.getBounds();
		// The bounds are relative to the toolbar, so toDisplay turns the item's left edge and its
		// height plus menuYOffset into screen coordinates. For an item at x 40, 24 high, with an
		// offset of 2, the toolbar point is (40, 26).
		Point p = toolBar.toDisplay(new Point(bounds.x, bounds.height + GlobalToolBar.menuYOffset));
		menu.setLocation(p.x, p.y);
		menu.setVisible(true);
	}
}
