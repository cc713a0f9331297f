/*
 * A one-time start-up hook for settings that apply across JFace.
 */
package t3.utils.gui;

import org.eclipse.jface.window.Window;
import org.pmw.tinylog.Logger;

/** Program-wide JFace set-up, once the display exists. */
public final class GuiSetup {
	private GuiSetup() {
	}

	/** An error escaping a JFace window's event loop is logged instead of ending the program. */
	public static void init() {
		// This is a static JFace setting shared by every window, so a single call covers them all.
		Window.setExceptionHandler(t -> Logger.error(t, "Unhandled error in the user interface"));
	}
}
