/*
 * Gives the type name of saved SQL queries by delegating to ResourceSharePayloadC.
 */
package t3.eldanex.gui.sqltab;

/**
 * The type name of saved SQL queries, as resources carry it.
 */
public final class SqlBookmark {

	private SqlBookmark() {
	}

	public static String typeName() {
		return ResourceSharePayloadC.typeName();
	}
}
