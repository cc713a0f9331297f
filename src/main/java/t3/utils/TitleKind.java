/*
 * Gives title prefixes, trailing space included, that TabTitles.update puts before the tab text.
 */
package t3.utils;

/**
 * Kinds of tabs whose titles name a connection, database and collection, with their prefix.
 */
public enum TitleKind {
	SQL("SQL: ");

	private final String prefix;

	TitleKind(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
