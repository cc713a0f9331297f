/*
 * Adds an SWT KeyDown listener that passes keys to a KeyHandlerSet. Once a binding runs, it sets
 * doit to false to stop the key's default handling.
 */
package t3.utils.shortcuts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/** Runs a control's key bindings on its key presses. */
public final class KeyBinder {

	private KeyBinder() {
	}

	public static void bind(Control control, KeyHandlerSet handlers) {
		control.addListener(SWT.KeyDown, e -> {
			if (e.doit && handlers.handle(e.keyCode, e.stateMask)) {
				e.doit = false;
			}
		});
	}
}
