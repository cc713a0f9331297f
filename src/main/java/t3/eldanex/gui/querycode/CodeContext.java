/*
 * Each constant carries a source-language label, which QueryCodePanel reads for the caption of its
 * language bar.
 */
package t3.eldanex.gui.querycode;

/**
 * Where a query code panel is shown; tells what the query was written in.
 */
public enum CodeContext {
	SQL_TAB("SQL");

	private final String source;

	CodeContext(String source) {
		this.source = source;
	}

	/** The language the query was written in. */
	public String getSource() {
		return source;
	}
}
