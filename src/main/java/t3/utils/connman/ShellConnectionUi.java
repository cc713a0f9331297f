/*
 * Ties the connection UI to the main window's shell; it adds no behaviour.
 */
package t3.utils.connman;

import org.eclipse.swt.widgets.Shell;

/** The connection UI of the main window's shell. */
public class ShellConnectionUi extends ConnectionUi {

	public ShellConnectionUi(Shell shell) {
		super(shell);
	}
}
