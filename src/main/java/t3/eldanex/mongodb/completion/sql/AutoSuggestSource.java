/*
 * Answers completion requests from the editor. It matches the word before the caret,
 * case-insensitively, against the names from SqlConnectionSource.
 */
package t3.eldanex.mongodb.completion.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import t3.utils.editor.SuggestSource;

/**
 * Completion proposals for an SQL editor: the names of its source that start with the word
 * before the caret. Disabled sources propose nothing on their own (the editor may still ask with
 * force = true, e.g. on Ctrl+Space).
 */
public class AutoSuggestSource implements SuggestSource {

	private final SqlConnectionSource source;
	/**
	 * volatile, so a change made on one thread is seen by calls made on others.
	 */
	private volatile boolean enabled;

	public AutoSuggestSource(SqlConnectionSource source, boolean enabled) {
		this.source = source;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The word (letters, digits, _, ., $) that ends at the offset. */
	public static String prefixAt(String text, int offset) {
		// An offset past the end is clamped to the text length. For "SELECT a.b" at offset 10, the
		// scan stops at the space and returns "a.b".
		int start = Math.min(offset, text.length());
		while (start > 0) {
			char c = text.charAt(start - 1);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$') {
				break;
			}
			start--;
		}
		return text.substring(start, Math.min(offset, text.length()));
	}

	/**
	 * Proposals for the caret position; none while disabled unless forced. After a dot only the
	 * part after it is proposed (a.b: the fields below a).
	 */
	public List<String> getProposals(String text, int offset, boolean force) {
		List<String> result = new ArrayList<>();
		if (!enabled && !force) {
			return result;
		}
		String prefix = prefixAt(text, offset).toLowerCase(Locale.ROOT);
		// An empty prefix proposes nothing unless forced. When forced, every name matches and is
		// proposed whole, since dot is then -1.
		if (prefix.isEmpty() && !force) {
			return result;
		}
		// Names are matched on the whole prefix but cut after its last dot: prefix "a.b" with name
		// "a.bc" gives "bc".
		int dot = prefix.lastIndexOf('.');
		for (String name : source.getNames()) {
			String lower = name.toLowerCase(Locale.ROOT);
			// A name equal to the prefix is left out because it adds nothing. Proposals that are
			// equal after cutting are kept once.
			if (lower.startsWith(prefix) && !lower.equals(prefix)) {
				String proposal = name.substring(dot + 1);
				if (!result.contains(proposal)) {
					result.add(proposal);
				}
			}
		}
		return result;
	}

	@Override
	public List<String> getSuggestions(String text, int offset) {
		// Explicit requests are always forced, so they work even while the source is disabled.
		return getProposals(text, offset, true);
	}

	@Override
	public boolean isAutomatic() {
		// Only an enabled source offers proposals on its own.
		return enabled;
	}
}
