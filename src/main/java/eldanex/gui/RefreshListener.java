/*
 * Menu listener that refreshes the tab state of the owning ShellMenu's appWindow each time it is
 * selected.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {

	final ShellMenu owner;
	RefreshListener(ShellMenu owner) {
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.appWindow.getTabState().refresh();
	}
}
