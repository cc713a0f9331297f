/*
 * Reports a failed connect in an error dialog on its shell, naming the connection when one was
 * set, whether called from the UI thread or any other.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Shows a connect attempt's failure on a shell (from any thread). */
public class ConnectUiHandler {
	private final Shell shell;
	private ConnectionInfo connectionInfo;

	public ConnectUiHandler(Shell shell) {
		this.shell = shell;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void onError(Throwable error) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		// The name is fixed here, so a later setConnectionInfo does not change a message already
		// queued.
		String name = connectionInfo == null ? "the server" : connectionInfo.getDisplayName();
		Runnable show = () -> {
			// Checked again because a queued dialog may run after the shell was closed.
			if (!shell.isDisposed()) {
				MessageDialog.openError(shell, "Error Connecting", "Could not connect to " + name + ":\n\n" + error.getMessage());
			}
		};
		// A current display means this is the UI thread, so the dialog opens at once; other
		// threads queue it with asyncExec.
		if (Display.getCurrent() != null) {
			show.run();
		} else {
			shell.getDisplay().asyncExec(show);
		}
	}
}
