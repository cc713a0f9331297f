package t3.utils.bookmark.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Adapts a mouse double-click to the secondary action of the history tab.
 *
 */
class SecondaryMouseAdapter extends MouseAdapter
{
	final HistoryTabContent owner;
	
	SecondaryMouseAdapter(HistoryTabContent owner_)
	{
		this.owner = owner_;
	}
	
	@Override
    public void mouseDoubleClick(MouseEvent e)
    {
		// The mouse button is not checked, so a double-click with any button triggers the
		// secondary action.
		this.owner.onSecondaryAction();
    }
}
