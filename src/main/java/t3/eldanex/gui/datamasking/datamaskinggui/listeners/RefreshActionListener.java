/*
 * Turns each SWT selection event into a call to the owner panel's refresh method, ignoring the
 * event's details.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshActionListener extends SelectionAdapter
{
	final DataMaskingPanel owner;
	
	RefreshActionListener(final DataMaskingPanel owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Only widgetSelected is overridden, so a default selection does nothing here.
	 */
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		this.owner.refresh();
	}
}
