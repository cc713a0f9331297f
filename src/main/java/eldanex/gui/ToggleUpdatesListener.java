/*
 * Menu listener that calls setTabsEnabled on the ConnectionTreeActions singleton, passing true on
 * every selection rather than flipping the current value.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleUpdatesListener extends SelectionAdapter {
	
	final ShellMenu owner;
	ToggleUpdatesListener(ShellMenu owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		ConnectionTreeActions.getInstance().setTabsEnabled(true);
	}
}
