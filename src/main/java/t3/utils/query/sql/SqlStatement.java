/*
 * Holds one parsed statement and never changes: its text without the semicolon, its offsets in the
 * whole text, and the jsqlparser tree. SqlParser creates it; the package-private constructor keeps
 * other packages from doing so.
 */
package t3.utils.query.sql;

import net.sf.jsqlparser.statement.Statement;

/**
 * One statement of an SQL text: its text, where it stands in the whole text, and its parsed form.
 */
public final class SqlStatement {

	private final String sql;
	private final int start;
	/**
	 * The exclusive end in the whole text; it covers the closing semicolon when there is one.
	 */
	private final int end;
	private final Statement statement;

	SqlStatement(String sql, int start, int end, Statement statement) {
		this.sql = sql;
		this.start = start;
		this.end = end;
		this.statement = statement;
	}

	/** The statement's text, without the closing semicolon. */
	public String getSql() {
		return sql;
	}

	/** Offset of the statement's first character in the parsed text. */
	public int getStart() {
		return start;
	}

	/** The parsed statement (jsqlparser). */
	public Statement getStatement() {
		return statement;
	}

	@Override
	public String toString() {
		return sql;
	}
}
