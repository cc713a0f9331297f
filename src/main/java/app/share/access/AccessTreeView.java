/*
 * Tree panel listing the users a folder is shared with. When a user list is given, it adds an
 * Access column with its own label provider, editing support and context menu. The helper classes
 * in this package hold a reference back to this view and read its package-visible fields.
 * sharedUsers is the caller's list and is mutated in place by removal, currentAccess gates editing
 * and menus, and changeListener is told when a user is removed.
 */
package app.share.access;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.sharing.AccessRight;
import t3.utils.TreeViewPanel;
import t3.utils.conntree.StyledLabelProviderAdapter;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class AccessTreeView extends TreeViewPanel {

	final List sharedUsers;
	final AccessRight currentAccess;
	Consumer changeListener;
	/**
	 * Drawn in every Access cell by AccessLabelProvider.
	 */
	final Image expandIcon = IconLoader.getImage(IconName.ExpandDown);

	public AccessTreeView(Composite parent, AccessRight currentAccess, List sharedUsers) {
		super(parent);
		this.currentAccess = currentAccess;
		this.sharedUsers = sharedUsers;
		// Runs after both fields are assigned, because the column setup reads sharedUsers and the
		// helpers read currentAccess.
		createColumns();
	}

	protected void createColumns() {
		if (sharedUsers != null) {
			// Weights 4 and 1 split the width so the first column takes four fifths.
			columnLayout.setColumnData(firstColumn.getColumn(), new ColumnWeightData(4));
			TreeViewerColumn columnViewer = new TreeViewerColumn(viewer, SWT.NONE);
			columnLayout.setColumnData(columnViewer.getColumn(), new ColumnWeightData(1));
			columnViewer.getColumn().setText("Access");
			columnViewer.setLabelProvider(
					new AccessLabelProvider(this, new StyledLabelProviderAdapter(new ColumnLabelProvider())));
			columnViewer.setEditingSupport(new AccessEditingSupport(this));
			createMenu();
		}
	}

	public void setChangeListener(Consumer changeListener) {
		this.changeListener = changeListener;
	}

	public void createMenu() {
		Tree tree = getViewer().getTree();
		Menu menu = new Menu(tree);
		tree.setMenu(menu);
		menu.addMenuListener(new AccessMenuListener(this, menu));
	}

	public void hideMenu(Menu menu) {
		menu.setVisible(false);
	}

	/**
	 * Existing items are disposed first so that reopening the menu, which rebuilds it on every
	 * showing, does not pile up duplicates.
	 */
	protected void populateMenu(Menu menu) {
		MenuItem[] items = menu.getItems();
		for (MenuItem item : items) {
			item.dispose();
		}
		Menu subMenuChangeAccess = createSubMenu(menu, "&Change access level");
		addAccessItem(subMenuChangeAccess, AccessRight.ADMIN);
		addAccessItem(subMenuChangeAccess, AccessRight.READWRITE);
		addAccessItem(subMenuChangeAccess, AccessRight.READONLY);

		MenuItem removeUserItem = new MenuItem(menu, SWT.PUSH);
		removeUserItem.setText("&Revoke access");
		removeUserItem.addSelectionListener(new RemoveUserListener(this));
	}

	protected static Menu createSubMenu(Menu parentMenu, String name) {
		MenuItem levelSubItem = new MenuItem(parentMenu, SWT.CASCADE);
		levelSubItem.setText(name);
		// The drop-down is created on the parent menu's shell and attached to a cascade item.
		Menu subMenu = new Menu(parentMenu.getShell(), SWT.DROP_DOWN);
		levelSubItem.setMenu(subMenu);
		return subMenu;
	}

	protected MenuItem addAccessItem(Menu parentMenu, AccessRight item) {
		// The ampersand marks a mnemonic in the item text.
		MenuItem rightEdit = createMenuItem(parentMenu, "&" + item.getDisplayName());
		rightEdit.addSelectionListener(new SetAccessListener(this, item));
		return rightEdit;
	}

	private static MenuItemWithIcon createMenuItem(Menu parentMenu, String name) {
		MenuItemWithIcon levelItem = new MenuItemWithIcon(parentMenu, SWT.PUSH);
		levelItem.setText(name);
		return levelItem;
	}
}
