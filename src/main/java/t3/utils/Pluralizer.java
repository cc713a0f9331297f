/*
 * Forms English plurals by suffix rules on a lower-cased copy, then appends to the original, so
 * the stem keeps its case.
 */
package t3.utils;

import java.util.Locale;

/** English plurals of the nouns the program shows. */
public final class Pluralizer {

	private Pluralizer() {
	}

	/** The noun for the count: singular for 1, plural otherwise. */
	public static String pluralize(String noun, int count) {
		return count == 1 ? noun : plural(noun);
	}

	/** The plural of a noun, or of the last word of a phrase. */
	public static String plural(String noun) {
		if (noun == null || noun.isEmpty()) {
			return noun;
		}
		String lower = noun.toLowerCase(Locale.ROOT);
		// A consonant before the final y takes "ies": "query" gives "queries", while "key" gives
		// "keys". The length check keeps a lone "y" from reading before the start.
		if (lower.endsWith("y") && noun.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
			return noun.substring(0, noun.length() - 1) + "ies";
		}
		// These endings need an extra syllable: "index" gives "indexes".
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
			return noun + "es";
		}
		return noun + "s";
	}
}
