/*
 * Runs an action once the owner's shell closes, listening for exactly one close event.
 */
package eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * Runs an action once the main window has really closed; when the close was refused, it removes
 * itself so a later close does not run the action.
 */
class CloseThenListener extends ShellAdapter {
	final ConnectionTreeActions owner;
	final Runnable action;

	CloseThenListener(ConnectionTreeActions owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void shellClosed(ShellEvent e) {
		// Detaching before checking doit means a refused close leaves no listener behind, so a
		// later close can't run the action.
		owner.getShell().removeShellListener(this);
		if (e.doit) {
			action.run();
		}
	}
}
