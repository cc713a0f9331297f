/*
 * Runs addUserByEmail on the page when the Add User button is pressed, the same action the email
 * field's Enter key triggers.
 */
package app.share.access.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddUserListener extends SelectionAdapter {
	final SharedFolderPage sharedFolderPage;

	AddUserListener(SharedFolderPage sharedFolderPage) {
		this.sharedFolderPage = sharedFolderPage;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		sharedFolderPage.addUserByEmail();
	}

}
