/*
 * Forwards each tab-folder selection event to the dialog's onTabChanged, which updates the active
 * tab and refreshes both panels.
 */
package t3.utils.bookmark.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TabChangeListener extends SelectionAdapter
{
	final HistoryBookmarkManagerDialog dialog;

	TabChangeListener(final HistoryBookmarkManagerDialog dialog_)
	{
		this.dialog = dialog_;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		this.dialog.onTabChanged( e );
	}
}
