/*
 * Fills the Email column with each Invitee's email address as stored.
 */
package t3.sharing.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.sharing.Invitee;

class EmailLabelProvider extends ColumnLabelProvider
{
    @Override
    public String getText(Object element)
    {
	return ((Invitee) element).getEmail();
    }
}
