/*
 * Opens the owning LinkMessageDialog's url with the system's associated program when the link is
 * selected.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * Opens the link of a LinkMessageDialog with the system's program for it.
 */
class OpenLinkListener extends SelectionAdapter {
	final LinkMessageDialog owner;

	OpenLinkListener(LinkMessageDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The url field is read at click time, so the current value on the owner is used.
		Program.launch(owner.url);
	}
}
