/*
 * Handles clicks on the toolbar's Connect drop-down item, logging every click. A click on the
 * arrow builds a fresh pop-up menu of recent connections, each wired to a
 * RecentConnectionListener, and shows it under the item. A click on the button body opens the
 * connections panel instead.
 */
package eldanex.gui;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.help.HelpSupport;
import t3.utils.usage.UsageLogger;
import t3.utils.connman.ConnectionInfo;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.ToolBarAction;

class RecentConnectionsListener extends SelectionAdapter {
	final ToolItem toolItem;
	final ToolBar toolBar;

	RecentConnectionsListener(ToolItem toolItem,ToolBar toolBar) {
		this.toolItem=toolItem;
		this.toolBar=toolBar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.CONNECT.getId());
		if(e.detail==SWT.ARROW) {
			final Menu menu=new Menu(GlobalToolBar.appWindow.getShell(),SWT.POP_UP);
			// Null entries are dropped first, so a list holding only nulls also counts as empty.
			List<ConnectionInfo> recentConnections=GlobalToolBar.appWindow.getApp().getRecentConnections().stream().filter(Objects::nonNull).collect(Collectors.toList());
			// With no connections, a single disabled entry is shown instead of an empty menu.
			if(recentConnections.isEmpty()) {
				MenuItemWithIcon mi=new MenuItemWithIcon(menu,SWT.PUSH);
				mi.setText("No recent connections");
				mi.setEnabled(false);
			}
			else {
				for(ConnectionInfo ci:recentConnections) {
					MenuItemWithIcon mi=new MenuItemWithIcon(menu,SWT.PUSH);
					mi.setText(ci.getDisplayName(true));
					Color color=ci.getColorInfo().getColor();
					// Entries with a color get a 16 by 16 swatch; the others have their image
					// cleared.
					if(color==null) mi.clearImage();
					else mi.setImage(ImageUtils.createSwatch(color,16,16));
					if(ci.getHelpTopic()!=null) HelpSupport.attachHelp(mi,ci.getHelpTopic());
					mi.addSelectionListener(new RecentConnectionListener(this,ci));
				}
			}
			Rectangle tbBounds=toolItem.getBounds();
			// Places the menu at the item's left edge, just below it, using the item height plus
			// menuYOffset, converted from toolbar to screen coordinates. For example, an item at x
			// 40 with height 30 on Linux opens at toolbar point (40, 34).
			Point p=toolBar.toDisplay(new Point(tbBounds.x,tbBounds.height+GlobalToolBar.menuYOffset));
			menu.setLocation(p.x,p.y);
			menu.setVisible(true);
		}
		else {
			GlobalToolBar.appWindow.getApp().showConnectionsPanel(true);
		}
	}
}
