/*
 * Gives the connect-failure UI a shell-bound type; all behaviour comes from ConnectUiHandler.
 */
package t3.utils.connman;

import org.eclipse.swt.widgets.Shell;

/** Where connect attempts show their failures (see {@link ConnectUiHandler}). */
public class ConnectionUi extends ConnectUiHandler {

	public ConnectionUi(Shell shell) {
		super(shell);
	}
}
