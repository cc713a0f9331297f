/*
 * Turns the outcome of an update check into a dialog over the window's shell. An automatic check
 * shows something only when a newer version exists. A manual check always shows one dialog: the
 * error, the new version with its url and notes, or a note that this is the latest version. The
 * dialog is built on the UI thread because listeners are called on whichever thread ran the check.
 */
package t3.utils.online.updates;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import eldanex.gui.ConnectionTreeActions;

/**
 * Shows the outcome of an update check over the main window: a newer version always, "up to date"
 * and errors only when the user asked.
 */
public class UpdateObserver implements UpdateManager.Listener {

	private final ConnectionTreeActions window;

	public UpdateObserver(ConnectionTreeActions window) {
		this.window = window;
	}

	@Override
	public void updateChecked(UpdateManager.Result result, boolean manual) {
		if (!result.isUpdateAvailable() && !manual) {
			return;
		}
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			Shell shell = window.getShell();
			// The window may be closed by the time the UI thread runs this; then nothing is shown.
			if (shell == null || shell.isDisposed()) {
				return;
			}
			if (result.hasError()) {
				MessageDialog.openError(shell, "Check for updates", result.getError());
			} else if (result.isUpdateAvailable()) {
				MessageDialog.openInformation(shell, "Update available", "Version " + result.getLatestVersion()
						+ " is available (this is " + result.getCurrentVersion() + ")."
						+ (result.getUrl() == null ? "" : "\n\nGet it from " + result.getUrl())
						+ (result.getNotes() == null ? "" : "\n\n" + result.getNotes()));
			} else {
				MessageDialog.openInformation(shell, "Check for updates", "This is the latest version (" + result.getCurrentVersion() + ").");
			}
		});
	}
}
