/*
 * Adds the typed email when Enter is pressed in the share field, since SWT reports Enter in a Text
 * as a default selection.
 */
package app.share.access.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EmailEnterListener extends SelectionAdapter {
	final SharedFolderPage sharedFolderPage;

	EmailEnterListener(SharedFolderPage sharedFolderPage) {
		this.sharedFolderPage = sharedFolderPage;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		sharedFolderPage.addUserByEmail();
	}

}
