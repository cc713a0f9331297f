/*
 * Short colour helpers built on ColorCache, plus the toolbar text colour, which is chosen from the
 * current theme setting.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.ThemeSetting;

/** Colour helpers. */
public final class ColorUtils {
	private ColorUtils() {
	}

	public static Color rgb(int red, int green, int blue) {
		return ColorCache.getColor(red, green, blue);
	}

	/** The text colour of the global toolbar: light on a dark theme, dark otherwise. */
	public static Color toolBarForeground() {
		// Both results are shared, one from ColorCache and the other owned by the display, so
		// callers must not dispose either.
		return ThemeSetting.current.isDark() ? rgb(0xe0, 0xe0, 0xe0)
				: Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
	}
}
