/*
 * Attaches a ShortcutBuilder's bindings to a control through KeyBinder's KeyDown listener.
 */
package t3.utils.shortcuts;

import org.eclipse.swt.widgets.Control;

/** Attaches built key bindings to a control. */
public final class ShortcutManager {

	private ShortcutManager() {
	}

	public static void bind(Control control, ShortcutBuilder builder) {
		KeyBinder.bind(control, builder);
	}
}
