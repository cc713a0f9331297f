/*
 * Static helpers that check a top-level Shell and bring it forward; both treat null and disposed
 * shells as absent.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Shell;

/** Shell helpers. */
public final class SwtUtils {
	private SwtUtils() {
	}

	/** Brings the shell to the front, restoring it when minimised. */
	public static void activate(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		if (shell.getMinimized()) {
			shell.setMinimized(false);
		}
		shell.setVisible(true);
		// forceActive asks the platform to activate the shell even while another application has
		// the focus.
		shell.forceActive();
	}

	/** True when no dialog can be parented to the shell: gone, hidden or minimised. */
	public static boolean cannotShowDialog(Shell shell) {
		return shell == null || shell.isDisposed() || !shell.isVisible() || shell.getMinimized();
	}
}
