/*
 * Builds tree labels: an alias that differs from the name comes first, with the name in brackets.
 * For example, alias "Sales" and name "orders" give "Sales (orders)".
 */
package t3.utils;

/** Display names of tree items that may carry an alias. */
public final class NameFormatter {

	private NameFormatter() {
	}

	/** The alias with the name in brackets, or the name alone when there is no alias. */
	public static String format(String name, String alias) {
		if (alias == null || alias.isBlank() || alias.equals(name)) {
			return name;
		}
		return alias + " (" + name + ")";
	}
}
