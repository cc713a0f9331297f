/*
 * Static helpers for names in SQL text. isIdentifier tests for the plain form, unquote strips one
 * pair of brackets, double quotes or back quotes, and quote puts square brackets around any name
 * that is not plain.
 */
package t3.utils.query.sql;

import java.util.regex.Pattern;

/**
 * Names in SQL text: plain identifiers and the quoted forms ([name], "name", `name`).
 */
public final class SqlNames {

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private SqlNames() {
	}

	/** True when the name can stand in SQL text without quotes. */
	public static boolean isIdentifier(String name) {
		return name != null && IDENTIFIER.matcher(name).matches();
	}

	/** The name without its quotes or brackets. */
	public static String unquote(String name) {
		// Null and one-character names are returned unchanged.
		if (name == null || name.length() < 2) {
			return name;
		}
		char first = name.charAt(0);
		char last = name.charAt(name.length() - 1);
		// Only matching ends are stripped, and only one pair: [a] gives a, "a" gives a, and a name
		// starting with [ but ending in a quote mark stays unchanged.
		if ((first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`')) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	/** The name as SQL text: bare when it is an identifier, else in square brackets. */
	public static String quote(String name) {
		// For example, order_id stays bare, order id becomes [order id], and 1st becomes [1st]
		// because an identifier may not start with a digit.
		return isIdentifier(name) ? name : "[" + name + "]";
	}
}
