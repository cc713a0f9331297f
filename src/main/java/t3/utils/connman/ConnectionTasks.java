/*
 * Carries one SQL connect attempt: the caller sets a handler and a connection, run opens the
 * session on the current thread, and showError reports a failure on the shell's UI thread.
 * setHandler must be called before run.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.context.SqlConnectionContext;

/** One SQL connect attempt: the connection, how to open it, and where failures are shown. */
public class ConnectionTasks {

	/** Opens a session on a SQL connection. */
	@FunctionalInterface
	public interface Handler {
		SqlConnectionContext open(SqlConnection connection) throws Exception;
	}

	private final Shell shell;
	private Handler handler;
	private SqlConnection connection;

	public ConnectionTasks(Shell shell) {
		this.shell = shell;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	/** Opens the connection on the calling thread. */
	public SqlConnectionContext run() throws Exception {
		// Uses whatever connection was last set; SqlConnectionStore.connect sets it just before
		// starting its worker thread.
		return handler.open(connection);
	}

	public void showError(Throwable error) {
		// asyncExec lets this be called from a worker thread; a null or disposed shell means the
		// error is not shown.
		if (shell != null && !shell.isDisposed()) {
			shell.getDisplay().asyncExec(() -> {
				// Checked again because the shell can be disposed between posting and running.
				if (!shell.isDisposed()) {
					MessageDialog.openError(shell, "SQL Connection", "Could not connect to " + connection + ":\n\n" + error.getMessage());
				}
			});
		}
	}
}
