/*
 * Returns null, so apply resets shell backgrounds to the system default.
 */
package t3.utils.gui.titlebar;

import org.eclipse.swt.graphics.RGB;

/** The system's window frames. */
public class LightTitleBarStyler extends BaseTitleBarStyler {
	@Override
	RGB frameColor() {
		return null;
	}
}
