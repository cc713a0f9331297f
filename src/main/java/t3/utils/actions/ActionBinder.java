/*
 * Passes the control and the builder's bindings straight to KeyBinder.bind and adds nothing of its
 * own.
 */
package t3.utils.actions;

import org.eclipse.swt.widgets.Control;

import t3.utils.shortcuts.KeyBinder;

/** Attaches built key bindings to a control. */
public final class ActionBinder {

	private ActionBinder() {
	}

	public static void bind(Control control, ActionBuilder builder) {
		KeyBinder.bind(control, builder);
	}
}
