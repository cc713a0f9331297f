/*
 * Gathers label helpers: null-tolerant blank checks, line-end normalising, pluralising through
 * Pluralizer, abbreviation and name qualification.
 */
package t3.utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

/** Small text helpers for labels and messages. */
public final class TextUtils {

	private TextUtils() {
	}

	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	/** Null as empty text, line ends as "\n". */
	public static String normalize(String text) {
		// Windows line ends are replaced before lone carriage returns; the other order would turn
		// each CRLF into two line ends.
		return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The English plural of a noun, or of the last word of a phrase. */
	public static String pluralize(String noun) {
		return Pluralizer.plural(noun);
	}

	/** The noun for the count: singular for 1, plural otherwise. */
	public static String pluralize(String noun, int count) {
		// Only 1 takes the singular, so 0 gives the plural.
		return count == 1 ? noun : pluralize(noun);
	}

	/** The singular noun when singular is true, else its plural. */
	public static String pluralize(String noun, boolean singular) {
		return singular ? noun : pluralize(noun);
	}

	/** The text cut to maxWidth characters, ending in "..." when cut; null as empty text. */
	public static String abbreviate(String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		// StringUtils.abbreviate needs a width of at least 4 to fit its ellipsis, so narrower
		// widths just cut the text. For example, ("orders", 6) stays "orders", ("collection", 6)
		// gives "col...", width 3 gives "col" and a negative width gives "".
		return maxWidth >= 4 ? StringUtils.abbreviate(text, maxWidth) : text.substring(0, Math.min(text.length(), Math.max(0, maxWidth)));
	}

	/**
	 * The name, with the qualifier in brackets when it says more than the name (e.g. a full name
	 * "db.coll" for "coll").
	 */
	public static String qualify(String name, String qualifier) {
		// Example: ("coll", "db.coll") gives "coll (db.coll)", while a blank or equal qualifier
		// leaves the name alone.
		if (isBlank(qualifier) || qualifier.equals(name)) {
			return name;
		}
		return name + " (" + qualifier + ")";
	}

	public static StyledString toStyledString(String text, StyledString.Styler styler) {
		// Null text becomes empty, and a null styler leaves the text plain.
		return new StyledString(text == null ? "" : text, styler);
	}
}
