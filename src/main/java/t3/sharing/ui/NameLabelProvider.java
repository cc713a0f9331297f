/*
 * Fills the Name column with each Invitee's name and returns an empty tooltip.
 */
package t3.sharing.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.sharing.Invitee;

class NameLabelProvider extends ColumnLabelProvider
{
    @Override
    public String getText(Object element)
    {
	return ((Invitee) element).getName();
    }

    @Override
    public String getToolTipText(Object element)
    {
	return "";
    }
}
