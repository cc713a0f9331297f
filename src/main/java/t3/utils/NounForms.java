/*
 * Holds given singular and plural forms of a noun, the plural never derived, and picks the form
 * that labels and counts need.
 */
package t3.utils;

/** The singular and plural of a noun, e.g. "query"/"queries". */
public class NounForms {

	private final String singular;
	private final String plural;

	public NounForms(String singular, String plural) {
		this.singular = singular;
		this.plural = plural;
	}

	/** The singular, e.g. "query". */
	public String singularName() {
		return singular;
	}

	/** The singular with a capital, e.g. "Query". */
	public String capitalized() {
		// The guard keeps an empty singular from failing on charAt(0).
		return singular.isEmpty() ? singular : Character.toUpperCase(singular.charAt(0)) + singular.substring(1);
	}

	public String displayName() {
		return capitalized();
	}

	/** The plural, as in "Show queries from:". */
	public String sourceLabel() {
		return plural;
	}

	/** The count with its noun, e.g. "1 query", "3 queries". */
	public String countLabel(int count) {
		return count + " " + forCount(count);
	}

	/** The form for the count. */
	public String forCount(int count) {
		// Only exactly 1 takes the singular, so 0 and negative counts take the plural:
		// countLabel(0) gives "0 queries".
		return count == 1 ? singular : plural;
	}

	@Override
	public String toString() {
		return singular;
	}
}
