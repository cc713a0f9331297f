package t3.utils.bookmark.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adapts a selection to the secondary action of the history tab.
 *
 */
class SecondarySelectionAdapter extends SelectionAdapter
{
	final HistoryTabContent owner;
	
	SecondarySelectionAdapter(HistoryTabContent owner_)
	{
		this.owner = owner_;
	}
	
	@Override
    public void widgetSelected(SelectionEvent e)
    {
		// Only widgetSelected is overridden; default selection keeps the empty SelectionAdapter
		// body.
		this.owner.onSecondaryAction();
    }
}
