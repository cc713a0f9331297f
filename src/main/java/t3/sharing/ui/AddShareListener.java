/*
 * Makes the dialog's Add button call addMember, which validates the typed email and appends a new
 * member.
 */
package t3.sharing.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddShareListener extends SelectionAdapter
{
    final ShareFolderDialog owner;

    AddShareListener(ShareFolderDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
	this.owner.addMember();
    }
}
