/*
 * Carries an SQL error message and a character offset into the text. The one-argument form reports
 * offset 0, the third form also keeps an underlying cause, and all three pass straight to
 * ParseFailure.
 */
package t3.utils.query.sql.errors;

import t3.utils.parsing.ParseFailure;

/**
 * An SQL text that is not valid, or that uses something that cannot be run against MongoDB.
 */
public class SqlSyntaxException extends ParseFailure {

	private static final long serialVersionUID = 1L;

	public SqlSyntaxException(String message) {
		super(message, 0);
	}

	public SqlSyntaxException(String message, int offset) {
		super(message, offset);
	}

	public SqlSyntaxException(String message, int offset, Throwable cause) {
		super(message, offset, cause);
	}
}
