/*
 * Rebuilds or hides the tree's context menu each time it opens, using the same rules as cell
 * editing. In the wizard (null currentAccess), every user except the session user gets the menu;
 * otherwise only an ADMIN viewer does.
 */
package app.share.access;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import t3.common.session.SessionHolder;
import app.sharing.AccessRight;

class AccessMenuListener extends MenuAdapter {
	final Menu menu;
	final AccessTreeView accessTreeView;

	AccessMenuListener(AccessTreeView accessTreeView, Menu menu) {
		this.accessTreeView = accessTreeView;
		this.menu = menu;
	}

	public void menuShown(MenuEvent e) {
		TreeSelection selection = (TreeSelection) accessTreeView.getViewer().getSelection();
		Object selectedItem = selection.getFirstElement();
		// An empty selection gives a null first element, so nothing is changed and the menu keeps
		// whatever items it had.
		if (selectedItem instanceof SharedUserEntry) {
			if (accessTreeView.currentAccess == null) {
				// we're in the Wizard
				SharedUserEntry entry = (SharedUserEntry) selectedItem;
				String currentUserId = SessionHolder.getInstance().getAccount().getUserId();
				if (!entry.getId().equals(currentUserId)) {
					// not offering removal of current user
					accessTreeView.populateMenu(menu);
				} else {
					accessTreeView.hideMenu(menu);
				}
			} else if (accessTreeView.currentAccess == AccessRight.ADMIN) {
				accessTreeView.populateMenu(menu);
			} else {
				// current user has no ADMIN access
				accessTreeView.hideMenu(menu);
			}
		}
	}

}
