/*
 * Edits the Access column of the share dialog's member table. The base editor is given every
 * AccessRight as a choice, reads and writes the value on the row's Invitee, and labels each choice
 * by its display name. A change is written to the Invitee, that row is redrawn, and the owning
 * dialog's contentChanged refreshes the table and the buttons.
 */
package t3.sharing.ui;

import app.sharing.AccessRight;
import app.sharing.Invitee;
import t3.utils.swt.ValueEditingSupport;

class AccessEditingSupport extends ValueEditingSupport
{
    final ShareFolderDialog owner;
    
    public AccessEditingSupport(ShareFolderDialog owner)
    {
	// The owner's membersViewer must already exist, so the dialog builds this only after assigning
	// it.
	super(owner.membersViewer);
	
	this.owner = owner;
    }

    protected String getAccessLabel(AccessRight access)
    {
	return access.getDisplayName();
    }
    
    protected AccessRight getAccess(Object element)
    {
	return ((Invitee)element).getRight();
    }

    protected void setAccess(Object element, AccessRight access)
    {
	((Invitee) element).setRight(access);
	this.owner.membersViewer.update(element, null);
	this.owner.contentChanged();
    }

    protected AccessRight[] getAccessValues(Object element)
    {
	return AccessRight.values(); 
    }
    
    @Override
    protected Object[] getElements(Object element)
    {
	return getAccessValues(element);
    }

    @Override
    protected void setElementValue(Object element, Object value)
    {
	this.setAccess(element, (AccessRight) value);
    }

    @Override
    protected Object getElementValue(Object element)
    {
	return this.getAccess(element);
    }

    @Override
    protected String getLabel(Object element)
    {
	return this.getAccessLabel((AccessRight) element);
    }
}
