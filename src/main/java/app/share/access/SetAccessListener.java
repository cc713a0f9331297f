/*
 * Applies one AccessRight, fixed at construction, to the selected user when that right's menu item
 * is chosen.
 */
package app.share.access;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.sharing.AccessRight;

class SetAccessListener extends SelectionAdapter {
	final AccessRight right;
	final AccessTreeView accessTreeView;

	SetAccessListener(AccessTreeView accessTreeView, AccessRight right) {
		this.accessTreeView = accessTreeView;
		this.right = right;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		TreeSelection selection = (TreeSelection) accessTreeView.getViewer().getSelection();
		Object selectedItem = selection.getFirstElement();
		if (selectedItem instanceof SharedUserEntry) {
			SharedUserEntry treeObject = (SharedUserEntry) selectedItem;
			// The entry is changed in place, so a refresh is enough to redraw its label and no
			// change listener is called.
			treeObject.setRight(right);
			accessTreeView.getViewer().refresh();
		}

	}
}
