/*
 * Truncates a StyledString while keeping its styling, rebuilding the text piece by piece from the
 * original's style ranges with a Styler for each range.
 */
package t3.utils.widgets;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/** Helpers for JFace StyledStrings. */
public final class StyledStringUtils {
	private static final String ELLIPSIS = "\u2026";

	private StyledStringUtils() {
	}

	/**
	 * The string cut to at most limit characters, the last one an ellipsis when cut; the styles
	 * of the kept characters stay.
	 */
	public static StyledString truncate(StyledString text, int limit) {
		String s = text.getString();
		if (s.length() <= limit) {
			return text;
		}
		// One character is reserved for the ellipsis; for example, "abcdef" with a limit of 4
		// keeps "abc" and appends the ellipsis.
		int keep = Math.max(0, limit - 1);
		StyledString result = new StyledString();
		int pos = 0;
		for (StyleRange range : text.getStyleRanges()) {
			// Ranges are walked in order. Gaps before a range are appended unstyled, and a range
			// that crosses the cut is clipped at keep.
			if (range.start >= keep) {
				break;
			}
			if (range.start > pos) {
				result.append(s.substring(pos, range.start));
			}
			int end = Math.min(keep, range.start + range.length);
			result.append(s.substring(range.start, end), stylerOf(range));
			pos = end;
		}
		if (pos < keep) {
			result.append(s.substring(pos, keep));
		}
		return result.append(ELLIPSIS);
	}

	private static Styler stylerOf(StyleRange range) {
		return new Styler() {
			@Override
			public void applyStyles(TextStyle style) {
				// Only colours, font, underline and strikeout are carried over; other StyleRange
				// fields are dropped.
				style.foreground = range.foreground;
				style.background = range.background;
				style.font = range.font;
				style.underline = range.underline;
				style.strikeout = range.strikeout;
			}
		};
	}
}
