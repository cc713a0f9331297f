/*
 * Shows the main window's startup dialogs once the shell it listens to is closed, which
 * `AppLauncher` uses to defer them until the first-run features dialog goes away.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class MainShellListener extends ShellAdapter {
	@Override
	public void shellClosed(ShellEvent e) {
		super.shellClosed(e);
		AppLauncher.mainWindow.showStartupDialogs();
	}
}
