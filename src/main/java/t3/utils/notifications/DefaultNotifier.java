/*
 * Logs a message on the caller's thread, then queues an information dialog with the same title and
 * text on the UI thread.
 */
package t3.utils.notifications;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/** Logs the message and shows it in a dialog over the active window, from the UI thread. */
public class DefaultNotifier implements Notifier {

	@Override
	public void notify(String title, String message) {
		Logger.info("{}: {}", title, message);
		Display display = Display.getDefault();
		// asyncExec returns at once, so notify can be called from any thread and never waits for
		// the user to close the dialog.
		display.asyncExec(() -> {
			Shell shell = display.getActiveShell();
			MessageDialog.openInformation(shell, title, message);
		});
	}
}
