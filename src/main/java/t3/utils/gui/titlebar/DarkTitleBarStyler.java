/*
 * Returns the same dark grey on each call, for frames under the dark theme.
 */
package t3.utils.gui.titlebar;

import org.eclipse.swt.graphics.RGB;

/** Dark window frames. */
public class DarkTitleBarStyler extends BaseTitleBarStyler {
	@Override
	RGB frameColor() {
		return new RGB(0x2b, 0x2b, 0x2b);
	}
}
