/*
 * Pairs a saved SqlConnection with the SqlSession opened on it, both fixed at construction, so
 * code holding the pair reaches the settings and the live session together.
 */
package t3.sqlnosql.context;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.session.SqlSession;

/**
 * A connected SQL connection: the saved connection and its open session.
 */
public class SqlConnectionContext {

	private final SqlConnection connection;
	private final SqlSession session;

	public SqlConnectionContext(SqlConnection connection, SqlSession session) {
		this.connection = connection;
		this.session = session;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	public SqlSession getSession() {
		return session;
	}
}
