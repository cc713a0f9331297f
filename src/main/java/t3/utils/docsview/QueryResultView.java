/*
 * Runs a query on a background thread and shows its documents in the inherited pane. Each run and
 * each invalidate() bump a generation counter. The thread posts its outcome to the UI thread,
 * which drops it unless the counter still holds the value captured when the run started. So a slow
 * older query never overwrites newer results or a cleared view.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.execution.queries.ExecutedQuery;

/**
 * The results of a query (find or aggregate): the query runs off the UI thread when shown; a
 * new query or invalidate() drops the old results.
 */
public class QueryResultView extends DocumentsPane {
	private int generation;

	public QueryResultView(Composite parent, int style) {
		super(parent, style);
	}

	/** Runs the bound query on the connection and shows its documents. */
	public void showResults(Connection connection, ExecutedQuery query) {
		setConnection(connection);
		setDatabaseName(query.getDatabaseName());
		int current = ++generation;
		setStatus("Running...");
		new NamedThread(() -> {
			List<Document> found = new ArrayList<>();
			Throwable error = null;
			try {
				query.openCursor().forEachRemaining(found::add);
			} catch (RuntimeException e) {
				error = e;
			}
			// Copied into an effectively final local so the UI-thread lambda can capture it; only
			// RuntimeExceptions become a failure status.
			Throwable failure = error;
			if (!isDisposed()) {
				getDisplay().asyncExec(() -> {
					if (isDisposed() || current != generation) {
						return;
					}
					if (failure != null) {
						setStatus("Query failed: " + failure.getMessage());
					} else {
						setDocuments(found, 1);
					}
				});
			}
		}, "Query results").start();
	}

	/** Drops the shown results (they belong to an older query). */
	public void invalidate() {
		generation++;
		setDocuments(new ArrayList<>(), 1);
		setStatus("");
	}
}
