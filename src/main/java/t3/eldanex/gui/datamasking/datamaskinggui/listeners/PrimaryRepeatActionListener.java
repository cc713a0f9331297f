/*
 * Turns each SWT selection event into a call to the owner panel's performPrimaryAction, the same
 * method PrimaryActionListener calls.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PrimaryRepeatActionListener extends SelectionAdapter
{
	final DataMaskingPanel owner;
	
	PrimaryRepeatActionListener(final DataMaskingPanel owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Only widgetSelected is overridden, so a default selection falls through to
	 * SelectionAdapter's empty method.
	 */
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		this.owner.performPrimaryAction();
	}		
}
