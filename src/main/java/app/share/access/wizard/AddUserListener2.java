/*
 * Forwards Add User button clicks to the page's addUserFromInput; unlike pressing Enter, a click
 * leaves the typed text in the field.
 */
package app.share.access.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddUserListener2 extends SelectionAdapter {
    final FolderSharePage owner;

    AddUserListener2(FolderSharePage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addUserFromInput();
    }
}
