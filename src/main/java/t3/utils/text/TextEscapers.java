/*
 * Holds a shared Guava escaper that turns line breaks, tabs, NUL and backslashes into backslash
 * escapes. Escaping the backslash too keeps a name containing a literal backslash-n apart from one
 * containing a real line break.
 */
package t3.utils.text;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

/** Escapers for text shown to the user. */
public final class TextEscapers {

	/** Shows control characters in names as escapes, e.g. a line break as "\n". */
	public static final Escaper DISPLAY_ESCAPER = Escapers.builder()
			.addEscape('\n', "\\n")
			.addEscape('\r', "\\r")
			.addEscape('\t', "\\t")
			.addEscape('\0', "\\0")
			.addEscape('\\', "\\\\")
			.build();

	private TextEscapers() {
	}
}
