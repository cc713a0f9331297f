/*
 * Handles the main shell's close request. It returns at once if an earlier listener already vetoed
 * the close. It vetoes the close itself when the owner's exit confirmation is refused. Otherwise
 * it hands over to the owner in two steps.
 */
package eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * Closing the main window: asks when operations still run, then takes the window's state (while
 * the widgets still exist) and lets the controller shut down.
 */
class ShellCloseListener extends ShellAdapter {
	final ConnectionTreeActions owner;

	ShellCloseListener(ConnectionTreeActions owner) {
		this.owner = owner;
	}

	@Override
	public void shellClosed(ShellEvent e) {
		if (!e.doit) {
			return;
		}
		if (!owner.confirmExit()) {
			e.doit = false;
			return;
		}
		owner.keepClosingState();
		owner.requestExit();
	}
}
