/*
 * Keeps one styler and a display filter on SWT.Show, so every shell is styled as it is shown.
 * setStyler and highlight restyle the shells already open.
 */
package t3.utils.gui.titlebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** Holds the frame styler in use and applies it to every shell as it opens. */
public final class TitleBarStyles {
	public static final TitleBarStyles INSTANCE = new TitleBarStyles();

	private TitleBarStyles() {
	}

	private TitleBarStyler styler;
	private Display hooked;
	/**
	 * The filter sees Show events from all widgets, but only shells are styled, and nothing
	 * happens before a styler is set.
	 */
	private final Listener onShow = e -> {
		if (e.widget instanceof Shell && styler != null) {
			styler.apply((Shell) e.widget);
		}
	};

	/** Uses the styler from now on, for open shells and new ones. Call on the UI thread. */
	public void setStyler(TitleBarStyler styler) {
		this.styler = styler;
		Display display = Display.getCurrent();
		// hooked stops a second filter being added to the same display. Off the UI thread no
		// filter is added and restyle does nothing.
		if (display != null && hooked != display) {
			display.addFilter(SWT.Show, onShow);
			hooked = display;
		}
		restyle();
	}

	/** Applies the styler again to the open shells. */
	void restyle() {
		Display display = Display.getCurrent();
		if (display != null && styler != null) {
			for (Shell shell : display.getShells()) {
				styler.apply(shell);
			}
		}
	}
}
