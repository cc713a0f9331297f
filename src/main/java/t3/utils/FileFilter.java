/*
 * Immutable dialog filter whose accepts method tests a file name against the pattern's
 * semicolon-separated extensions.
 */
package t3.utils;

/** A filter of a file dialog: the label shown (e.g. "JSON files") and its SWT pattern (e.g. "*.json" or "*.js;*.txt"). */
public final class FileFilter {

	private final String name;
	private final String pattern;

	public FileFilter(String name, String pattern) {
		this.name = name;
		this.pattern = pattern;
	}

	public String getName() {
		return name;
	}

	public String getPattern() {
		return pattern;
	}

	/** Whether the file name matches one of the pattern's "*.ext" parts ("*.*" matches all). */
	public boolean accepts(String fileName) {
		// Case is ignored on both sides, e.g. REPORT.JSON matches *.json.
		String lower = fileName.toLowerCase();
		for (String part : pattern.split(";")) {
			String p = part.trim().toLowerCase();
			// Each part starting with a star is matched as a suffix, e.g. *.js;*.txt accepts
			// notes.txt; a part without a leading star never matches.
			if (p.equals("*.*") || p.equals("*") || (p.startsWith("*") && lower.endsWith(p.substring(1)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
