/*
 * Maps a style name to a JFace styler and wraps text in a StyledString that uses it.
 */
package t3.utils;

import java.util.Locale;

import org.eclipse.jface.viewers.StyledString;

/** StyledStrings from a style name. */
public final class StyleUtils {

	private StyleUtils() {
	}

	/**
	 * The text styled by name: "qualifier", "counter" and "decorations" are JFace's stylers, any
	 * other name is a colour registry key; no name leaves the text plain.
	 */
	public static StyledString toStyledString(String text, String style) {
		// Null text becomes empty text.
		return new StyledString(text == null ? "" : text, styler(style));
	}

	public static StyledString.Styler styler(String style) {
		if (style == null || style.isBlank()) {
			// A null styler leaves the StyledString plain.
			return null;
		}
		// The three built-in names match in any case. Other names go to the colour registry
		// unchanged, as a foreground key with no background.
		switch (style.toLowerCase(Locale.ROOT)) {
		case "qualifier":
			return StyledString.QUALIFIER_STYLER;
		case "counter":
			return StyledString.COUNTER_STYLER;
		case "decorations":
			return StyledString.DECORATIONS_STYLER;
		default:
			return StyledString.createColorRegistryStyler(style, null);
		}
	}
}
