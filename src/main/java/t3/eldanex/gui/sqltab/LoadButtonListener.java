/*
 * Handles clicks on the load toolbar item, which may be either a drop-down or a plain push item.
 * The item's style, read from the event's widget, picks the action.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The load button: its arrow shows the load menu; the button opens the saved query manager, or
 * a file when the button is a plain push button.
 */
final class LoadButtonListener extends SelectionAdapter {

	private final SqlTabPanel panel;
	private final ToolBar toolBar;
	private final Menu menu;

	LoadButtonListener(SqlTabPanel panel, ToolBar toolBar, Menu menu) {
		this.panel = panel;
		this.toolBar = toolBar;
		this.menu = menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		ToolItem item = (ToolItem) e.widget;
		// Without SWT.DROP_DOWN there is no arrow, so every click opens a file; on a drop-down
		// item, SWT sets detail to ARROW only when the arrow part was clicked.
		if ((item.getStyle() & SWT.DROP_DOWN) == 0) {
			panel.openFile();
		} else if (e.detail == SWT.ARROW) {
			DropDownMenus.showBelow(toolBar, item, menu);
		} else {
			panel.openLoadQueryDialog();
		}
	}
}
