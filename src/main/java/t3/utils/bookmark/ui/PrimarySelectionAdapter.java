package t3.utils.bookmark.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adapts a selection to the primary action of the history tab.
 *
 */
class PrimarySelectionAdapter extends SelectionAdapter
{
	final HistoryTabContent owner;
	
	PrimarySelectionAdapter(HistoryTabContent owner_)
	{
		this.owner = owner_;
	}
	
	@Override
    public void widgetSelected(SelectionEvent e)
    {
		// Only widgetSelected is overridden; default selection keeps the empty SelectionAdapter
		// body.
		owner.onPrimaryAction();
    }
}
