/*
 * Caches one Font per key and display, built from that display's system font. A dispose hook is
 * registered for each display, so its fonts live exactly as long as the display does.
 */
package t3.utils.gui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/** The fonts of {@link FontKey}, made once per display and disposed with it. */
public final class Fonts {
	private static final Map<Display, Map<FontKey, Font>> FONTS = new java.util.HashMap<>();

	private Fonts() {
	}

	public static synchronized Font getFont(FontKey key, Display display) {
		Map<FontKey, Font> fonts = FONTS.get(display);
		if (fonts == null) {
			Map<FontKey, Font> made = new EnumMap<>(FontKey.class);
			fonts = made;
			FONTS.put(display, made);
			// The hook takes the same class lock as getFont, so a lookup cannot run while the
			// display's entry is being removed and disposed.
			display.disposeExec(() -> {
				synchronized (Fonts.class) {
					FONTS.remove(display);
					made.values().forEach(Font::dispose);
				}
			});
		}
		return fonts.computeIfAbsent(key, k -> {
			FontData[] data = display.getSystemFont().getFontData();
			for (FontData d : data) {
				// For example, a 9-point system font becomes 12-point bold for
				// DIALOG_TITLE_MAIN_FONT.
				d.setHeight(d.getHeight() + k.extraHeight);
				d.setStyle(k.style);
			}
			return new Font(display, data);
		});
	}
}
