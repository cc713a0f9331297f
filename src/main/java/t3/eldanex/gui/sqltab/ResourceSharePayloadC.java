/*
 * Describes a saved SQL query as a QueryBookmark of kind SQL whose payload is the statement text.
 * Its type id "sqlquery" is also its type name, and SqlItem builds on this class.
 */
package t3.eldanex.gui.sqltab;

import java.time.Instant;

import t3.eldanex.gui.bookmark.QueryKind;
import t3.eldanex.gui.store.QueryBookmark;

/** A saved SQL query; the text is the SQL statement. */
public class ResourceSharePayloadC extends QueryBookmark {

	public ResourceSharePayloadC(String sql, Instant lastModified) {
		super(sql, lastModified);
	}

	public static String typeId() {
		return "sqlquery";
	}

	public static String typeName() {
		return typeId();
	}

	@Override
	public QueryKind getKind() {
		return QueryKind.SQL;
	}

	@Override
	public String getTypeId() {
		return typeId();
	}

	public String getSql() {
		return getPayload();
	}
}
