/*
 * Holds a map from name to Color that ThemeSetting.apply fills through init; getColor looks names
 * up and falls back to the caller's colour.
 */
package t3.utils.gui.theming;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Named colours of the theme in force; a name the theme does not set gives the caller's fallback. */
public final class Theme {
	private static final Map<String, RGB> DARK = Map.of(
			"smooth-border", new RGB(0x3c, 0x3c, 0x3c),
			"background", new RGB(0x2b, 0x2b, 0x2b),
			"foreground", new RGB(0xdd, 0xdd, 0xdd));
	private static final Map<String, Color> COLORS = new HashMap<>();

	private Theme() {
	}

	/** Takes the colours of the dark or the light theme. */
	static synchronized void init(Display display, boolean dark) {
		// Cleared first so that switching to light leaves no dark colours. The light theme adds
		// none, so every lookup then returns the fallback.
		COLORS.clear();
		if (dark) {
			DARK.forEach((name, rgb) -> COLORS.put(name, new Color(display, rgb)));
		}
	}

	public static synchronized Color getColor(String name, Color fallback) {
		return COLORS.getOrDefault(name, fallback);
	}
}
