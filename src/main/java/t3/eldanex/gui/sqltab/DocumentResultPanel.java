/*
 * Shows the documents of one aggregation run by handing its cursor to CursorResultsView. It keeps
 * that run's AggregateQuery and view kind so the SQL tab can read them back through getQuery and
 * getKind.
 */
package t3.eldanex.gui.sqltab;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.client.MongoCursor;

import t3.eldanex.mongodb.app.AppController;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.cursor.CursorResultsView;
import t3.utils.execution.queries.AggregateQuery;
import t3.utils.settings.ResultViewMode;
import t3.utils.settings.ViewSettings;

/**
 * The SQL tab's view of aggregation results: pages through the cursor of one run.
 */
final class DocumentResultPanel extends CursorResultsView {

	private final AggregateQuery query;
	private final DocsViewKind kind;

	@SuppressWarnings("unchecked")
	DocumentResultPanel(SqlTabPanel panel, Composite parent, DocsViewKind kind, AggregateQuery query, Object source,
			MongoCursor cursor, AppController app, ResultViewMode mode, Object options, ViewSettings settings) {
		// The raw cursor is cast unchecked to a Document cursor; Java does not check element types
		// here, so a cursor of other values fails only when its elements are read.
		super(parent, SWT.NONE, (MongoCursor<Document>) cursor);
		this.query = query;
		this.kind = kind;
	}

	AggregateQuery getQuery() {
		return query;
	}

	DocsViewKind getKind() {
		return kind;
	}
}
