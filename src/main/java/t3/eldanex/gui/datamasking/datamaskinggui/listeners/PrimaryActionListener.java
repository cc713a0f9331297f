/*
 * Turns each SWT selection event into a call to the owner panel's performPrimaryAction, ignoring
 * the event's details.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PrimaryActionListener extends SelectionAdapter
{
	/**
	 * Set once in the constructor; a null owner makes every selection throw a
	 * NullPointerException.
	 */
	final DataMaskingPanel owner;
	
	PrimaryActionListener(final DataMaskingPanel owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		this.owner.performPrimaryAction();
	}		
}
