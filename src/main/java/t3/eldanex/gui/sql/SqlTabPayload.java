/*
 * Gives the SQL tab's saved-query type id by returning ResourceSharePayloadC's id, "sqlquery".
 */
package t3.eldanex.gui.sql;

import t3.eldanex.gui.sqltab.ResourceSharePayloadC;

/**
 * The type id of the SQL tab's saved queries.
 */
public final class SqlTabPayload {

	private SqlTabPayload() {
	}

	public static String typeId() {
		return ResourceSharePayloadC.typeId();
	}
}
