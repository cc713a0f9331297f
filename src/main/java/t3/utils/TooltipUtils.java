/*
 * Builds tooltip text from styled lines: entry makes one line with the label in the qualifier
 * style and the value plain, and append joins such lines with newlines.
 */
package t3.utils;

import org.eclipse.jface.viewers.StyledString;

/** Tooltips made of "label value" lines. */
public final class TooltipUtils {

	private TooltipUtils() {
	}

	/** One line: the label as a qualifier, then the value. */
	public static StyledString entry(String label, Object value) {
		StyledString line = new StyledString(label, StyledString.QUALIFIER_STYLER);
		// A null value gives an empty value part, not the text "null".
		line.append(" ").append(value == null ? "" : String.valueOf(value));
		return line;
	}

	/** Appends the line, on a new line when the tooltip already has text. */
	public static StyledString append(StyledString tooltip, StyledString line) {
		if (tooltip.length() > 0) {
			tooltip.append("\n");
		}
		return tooltip.append(line);
	}
}
