/*
 * Handles Enter in the email field, which SWT reports as a default selection: an invalid address
 * opens an error dialog, and a valid one goes to addMember, which also rejects duplicates.
 */
package t3.sharing.ui;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EmailEnterListener extends SelectionAdapter
{
    final ShareFolderDialog owner;
    
    EmailEnterListener(ShareFolderDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
	if (!EmailValidator.getInstance().isValid(this.owner.emailText.getText()))
	    this.owner.showError("Enter a valid email address.");
	else
	    this.owner.addMember();
    }
}
