/*
 * Menu selection listener that hands the LinkedItem's link to SWT Program.launch, which opens it
 * with the operating system's associated program; the selection event itself is ignored.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.LinkedItem;

class LaunchLinkListener extends SelectionAdapter {

	final ShellMenu owner;
	final LinkedItem item;
	
	LaunchLinkListener(ShellMenu owner, LinkedItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Program.launch(item.getLink());
	}
}
