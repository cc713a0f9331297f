/*
 * Menu listener that calls showWhatsNew on the current ConnectionTreeActions singleton, ignoring
 * both the event and its owner.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowOptionsListener extends SelectionAdapter {

	final ShellMenu owner;
	ShowOptionsListener(ShellMenu owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		ConnectionTreeActions.getInstance().showWhatsNew();
	}
}
