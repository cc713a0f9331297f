/*
 * Shows each member row's access right by its display name, with an empty tooltip.
 */
package t3.sharing.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.sharing.Invitee;

class AccessLabelProvider extends ColumnLabelProvider
{
    @Override
    public String getText(Object element)
    {
	return ((Invitee) element).getRight()
	    .getDisplayName();
    }

    @Override
    public String getToolTipText(Object element)
    {
	return "";
    }
}
