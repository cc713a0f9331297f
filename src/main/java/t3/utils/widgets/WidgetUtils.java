/*
 * Static helpers for shells. Saved window bounds are scoped by a key built from the monitor's
 * size, so saveBounds and restoreBounds pair up only when the screen size matches. Bounds go to a
 * DialogStore section named prefix plus key, and DialogStore.save writes them out. restoreBounds
 * clamps them into the monitor's client area. trackSash forwards resize events of a sash form and
 * its children while both are alive.
 */
package t3.utils.widgets;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.DialogStore;
import t3.utils.swt.ItemUtils;

/** Window helpers: monitors, remembered window bounds, sash tracking. */
public final class WidgetUtils {
	private WidgetUtils() {
	}

	/** The monitor showing the shell. */
	public static Monitor getMonitor(Shell shell) {
		Monitor monitor = shell.getMonitor();
		// Falls back to the primary monitor when the shell reports none.
		return monitor != null ? monitor : shell.getDisplay().getPrimaryMonitor();
	}

	/** A key naming the monitor set-up, e.g. "1920x1080", so sizes are kept per screen size. */
	public static String getMonitorKey(Shell shell) {
		Rectangle bounds = getMonitor(shell).getBounds();
		return bounds.width + "x" + bounds.height;
	}

	/** True when the shell or its display is gone. */
	public static boolean isUnavailable(Shell shell) {
		return shell == null || shell.isDisposed() || shell.getDisplay().isDisposed();
	}

	public static int scale(int size) {
		return ItemUtils.scale(size);
	}

	/** Gives the shell the bounds kept by {@link #saveBounds} under the prefix, for this monitor size. */
	public static void restoreBounds(Shell shell, String prefix) {
		IDialogSettings section = DialogStore.section(prefix + getMonitorKey(shell));
		// Nothing was saved for this prefix and screen size, so the shell keeps its current
		// bounds. A section holding only the maximised flag also returns here.
		if (section.get("width") == null) {
			return;
		}
		Rectangle screen = getMonitor(shell).getClientArea();
		int width = Math.min(section.getInt("width"), screen.width);
		int height = Math.min(section.getInt("height"), screen.height);
		// Example: screen x 0 and width 1920, saved width 800 and saved x 1500. Then min(1500,
		// 1120) is 1120 and max(0, 1120) is 1120, so the window is pulled fully onto the screen. A
		// saved x left of the screen becomes screen.x.
		int x = Math.max(screen.x, Math.min(section.getInt("x"), screen.x + screen.width - width));
		int y = Math.max(screen.y, Math.min(section.getInt("y"), screen.y + screen.height - height));
		shell.setBounds(x, y, width, height);
		// Set after setBounds, so the bounds just given are the shell's normal, non-maximised
		// ones.
		shell.setMaximized(section.getBoolean("maximized"));
	}

	/** Keeps the shell's bounds (and whether it is maximised) under the prefix, for this monitor size. */
	public static void saveBounds(Shell shell, String prefix) {
		if (isUnavailable(shell)) {
			return;
		}
		IDialogSettings section = DialogStore.section(prefix + getMonitorKey(shell));
		section.put("maximized", shell.getMaximized());
		// While maximised, the earlier normal bounds stay stored, so a window restored as
		// maximised still has a normal size to return to.
		if (!shell.getMaximized()) {
			Rectangle bounds = shell.getBounds();
			section.put("x", bounds.x);
			section.put("y", bounds.y);
			section.put("width", bounds.width);
			section.put("height", bounds.height);
		}
		DialogStore.save();
	}

	/** Calls the listener whenever the sash form's children change size (a sash was moved). */
	public static void trackSash(Shell shell, String prefix, SashForm sashForm, Listener listener) {
		// Events arriving after the shell, its display or the sash form is disposed are dropped.
		Listener forward = e -> {
			if (!isUnavailable(shell) && !sashForm.isDisposed()) {
				listener.handleEvent(e);
			}
		};
		sashForm.addListener(SWT.Resize, forward);
		// Only the children existing now get the listener; children added later are not tracked.
		for (Control child : sashForm.getChildren()) {
			child.addListener(SWT.Resize, forward);
		}
	}
}
