/*
 * Hands out one shared Color per red, green and blue triple from a static map, under the class
 * lock.
 */
package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/** Colours by value, made once. SWT colours hold no system resource, so they need no disposing. */
public final class ColorCache {
	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private ColorCache() {
	}

	public static synchronized Color getColor(int red, int green, int blue) {
		// RGB compares by its components, so asking for (0, 128, 255) twice returns the same Color
		// object.
		return COLORS.computeIfAbsent(new RGB(red, green, blue), Color::new);
	}
}
