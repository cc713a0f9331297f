/*
 * On each opening of the editor's context menu, disposes the items it added last time and appends
 * a fresh set after the editor's own items. A data mark on each added item lets the next opening
 * tell them apart from the editor's items.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds the SQL tab's items to the editor's context menu when it shows (once): run, explain, load
 * and save.
 */
final class EditorMenuListener extends MenuAdapter {

	private static final String MARK = "sqlTabItem";

	private final SqlTabPanel panel;
	private final Menu menu;

	EditorMenuListener(SqlTabPanel panel, Menu menu) {
		this.panel = panel;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		for (MenuItem item : menu.getItems()) {
			if (item.getData(MARK) != null) {
				item.dispose();
			}
		}
		// Counted after the old items are gone, so it is the index of the first new item: with
		// five editor items, the separator goes to index 5 and everything from 5 on is marked.
		int before = menu.getItemCount();
		if (before > 0) {
			new MenuItem(menu, SWT.SEPARATOR);
		}
		MenuItem run = new MenuItem(menu, SWT.PUSH);
		run.setText(panel.hasSelection() ? "Run selection" : "Run statement at cursor");
		run.addListener(SWT.Selection, ev -> panel.runStatement());
		MenuItem explain = new MenuItem(menu, SWT.PUSH);
		explain.setText(panel.hasSelection() ? "Explain selection" : "Explain statement at cursor");
		explain.addListener(SWT.Selection, ev -> panel.explainStatement());
		new MenuItem(menu, SWT.SEPARATOR);
		panel.addLoadQueryMenuItem(menu);
		panel.addLoadFileMenuItem(menu);
		panel.addSaveQueryMenuItem(menu);
		panel.addSaveFileMenuItem(menu);
		MenuItem[] items = menu.getItems();
		// The leading separator is marked too, so the next opening removes it with the rest and
		// separators do not stack up.
		for (int i = before; i < items.length; i++) {
			items[i].setData(MARK, Boolean.TRUE);
		}
	}
}
