/*
 * A QueryResultView for find results that gets the tab's connection when it is built. It keeps the
 * view kind and result mode so the SQL tab can read them back.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.mongodb.app.AppController;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.QueryResultView;
import t3.utils.settings.ResultViewMode;

/**
 * The SQL tab's view of find results (the documents view).
 */
final class QueryResultPanel extends QueryResultView {

	private final SqlTabPanel panel;
	private final DocsViewKind kind;
	private final ResultViewMode mode;

	QueryResultPanel(SqlTabPanel panel, Composite parent, DocsViewKind kind, AppController app, Connection connection,
			ResultViewMode mode) {
		super(parent, SWT.NONE);
		this.panel = panel;
		this.kind = kind;
		this.mode = mode;
		setConnection(connection);
	}

	DocsViewKind getKind() {
		return kind;
	}

	ResultViewMode getMode() {
		return mode;
	}
}
