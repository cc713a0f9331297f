/*
 * Edits an SQL statement in one text area; it takes its starting text from a ResourceSharePayloadC
 * but builds a SqlItem stamped with the current time.
 */
package t3.utils.bookmark.ui.dialog.editor;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.eldanex.gui.sqltab.SqlItem;
import t3.eldanex.gui.store.QueryBookmark;

/** Page for an SQL query: the statement. */
public class SqlQueryEditor implements QueryEditor {

	private final Text sql;

	public SqlQueryEditor(Composite page, ResourceSharePayloadC initial) {
		sql = QueryEditor.textArea(page, "SQL statement:", initial.getSql(), 300);
	}

	@Override
	public QueryBookmark createQuery() {
		// Only whitespace counts as empty; the statement is kept as typed, with no trimming or
		// parsing here.
		if (sql.getText().isBlank())
			throw new IllegalArgumentException("The SQL statement is empty.");
		return new SqlItem(sql.getText(), Instant.now());
	}
}
