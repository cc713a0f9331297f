/*
 * Removes the selected user from the view's shared list when Revoke access is chosen.
 */
package app.share.access;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveUserListener extends SelectionAdapter {
	final AccessTreeView accessTreeView;

	RemoveUserListener(AccessTreeView accessTreeView) {
		this.accessTreeView = accessTreeView;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		TreeSelection selection = (TreeSelection) accessTreeView.getViewer().getSelection();
		Object selectedItem = selection.getFirstElement();
		if (selectedItem instanceof SharedUserEntry) {
			accessTreeView.sharedUsers.remove((SharedUserEntry) selectedItem);
			// The change listener must already be set; it lets the wizard page reset the viewer
			// input, an array snapshot that removal alone leaves unchanged.
			accessTreeView.changeListener.accept(accessTreeView.sharedUsers);
			accessTreeView.getViewer().refresh();
		}

	}

}
