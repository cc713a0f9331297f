package t3.utils.bookmark.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Adapts a mouse double-click to the secondary action of the history tab.
 *
 */
class TertiaryMouseAdapter extends MouseAdapter
{
	final HistoryTabContent owner;
	
	TertiaryMouseAdapter(HistoryTabContent owner_)
	{
		this.owner = owner_;
	}
	
	@Override
    public void mouseDoubleClick(MouseEvent e)
    {
		// Like SecondaryMouseAdapter, any double-click goes to the secondary action.
		this.owner.onSecondaryAction();
    }
}
