/*
 * Builds runnables that redraw a toggle hint link from the current setting each time they run, so
 * one runnable can be called after every change.
 */
package t3.eldanex.gui.hints.toggle;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Link;

import t3.eldanex.gui.hints.HintsToolbar;

/**
 * Keeps a toggle hint's text in step with the setting it toggles.
 */
public final class HintsRefresher {

	private HintsRefresher() {
	}

	/** A runnable that writes "hint: on/off" on the label, reading the state each time. */
	public static Runnable create(Link label, Supplier<Boolean> state) {
		return () -> {
			// Does nothing once the label is gone, so a stored runnable can outlive the toolbar.
			if (label == null || label.isDisposed()) {
				return;
			}
			Object hint = label.getData(HintsToolbar.HINT_TEXT);
			// A null state counts as off. Example: hint text "Auto-suggest" with state true gives
			// "Auto-suggest: on", with the name shown as a link.
			boolean on = Boolean.TRUE.equals(state.get());
			label.setText("<a>" + (hint == null ? "Auto-suggest" : hint) + "</a>: " + (on ? "on" : "off"));
			label.getParent().layout(true);
		};
	}
}
