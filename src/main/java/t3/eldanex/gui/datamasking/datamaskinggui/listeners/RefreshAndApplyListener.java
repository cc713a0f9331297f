/*
 * On each selection, collects the panel's input, passes it to processInput, then calls
 * applyChanges.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshAndApplyListener extends SelectionAdapter
{
	final DataMaskingPanel owner;
	
	RefreshAndApplyListener(final DataMaskingPanel owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		// collectInput runs first because its result is the argument, and if processInput throws,
		// applyChanges is skipped.
		this.owner.processInput(this.owner.collectInput());
		this.owner.applyChanges();
	}
}
