/*
 * Wraps a parsed SqlStatement together with the panel it belongs to. The SQL text is read once,
 * when the statement is built; translation and binding happen again on every getExecutedQuery
 * call.
 */
package t3.eldanex.gui.sqltab;

import t3.utils.execution.queries.ExecutedQuery;
import t3.utils.query.sql.SqlStatement;
import t3.utils.query.sql.SqlTranslator;
import t3.utils.query.sql.errors.SqlSyntaxException;

/**
 * A statement of the SQL tab, ready to run against the tab's database.
 */
final class ParsedStatement {

	final String sql;
	private final SqlTabPanel panel;
	private final SqlStatement statement;

	ParsedStatement(SqlTabPanel panel, SqlStatement statement) {
		this.panel = panel;
		this.statement = statement;
		this.sql = statement.getSql();
	}

	String getStatementText() {
		return sql;
	}

	/** The statement as a find or an aggregation, bound to the tab's database. */
	ExecutedQuery getExecutedQuery() {
		try {
			// The database name is read from the panel at call time, so the query binds to the
			// database the tab shows now, and the same name is used for both arguments of bind.
			String database = panel.getDatabaseName();
			return SqlTranslator.translate(statement).bind(database, panel.getConnection().getDatabase(database));
		} catch (SqlSyntaxException e) {
			// SqlParser.get translated the statement already, so this does not happen.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
