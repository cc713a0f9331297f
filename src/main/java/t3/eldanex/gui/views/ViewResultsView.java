/*
 * Runs a CollectionQuery against one collection or view and shows the page it reads in a
 * DocumentsPane, with a status line above it. load() validates the query on the calling thread,
 * copies it, then fetches the page and the total count on a NamedThread. It hands the outcome back
 * through ItemUtils.runLater to update the widgets. The query object returned by getQuery() is the
 * one callers edit between loads.
 */
package t3.eldanex.gui.views;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.CollectionQuery;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocumentsPane;
import t3.utils.swt.ItemUtils;
import t3.utils.widgets.tabs.ConnectionTabContent;

/** The documents a query reads from a collection or view, shown as a tree (read-only). */
public class ViewResultsView extends Composite implements ConnectionTabContent, t3.utils.gui.TabContent<Object>, DocsView {
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	/**
	 * The editable query; load() always works on a copy of it.
	 */
	private final CollectionQuery query = new CollectionQuery();
	protected final Label statusLabel;
	private final DocumentsPane results;

	public ViewResultsView(Composite parent, Connection connection, String databaseName, String collectionName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		setLayout(new GridLayout(1, false));
		statusLabel = new Label(this, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		results = new DocumentsPane(this, SWT.NONE);
		results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	public CollectionQuery getQuery() {
		return query;
	}

	/** Reads the query's page off the UI thread and shows it. */
	public void load() {
		try {
			// A parse error is shown at once and no thread is started.
			query.validate();
		} catch (CollectionQuery.QueryParseException e) {
			statusLabel.setText(e.getMessage());
			return;
		}
		// The thread uses this copy, so edits made to the query while it runs do not change the
		// page being read or its description.
		CollectionQuery run = query.copy();
		statusLabel.setText("Loading...");
		new NamedThread(() -> {
			List<Document> page = null;
			long total = 0;
			String error = null;
			try {
				// The page is read first, then the count; if the count fails the page is dropped
				// and only the error is shown.
				page = run.fetchPage(connection.getDatabase(databaseName).getCollection(collectionName));
				total = run.count(connection.getDatabase(databaseName).getCollection(collectionName));
			} catch (Exception e) {
				error = e.getMessage();
			}
			// Effectively final copies so the UI lambda can capture the outcome.
			List<Document> shown = page;
			long count = total;
			String failure = error;
			ItemUtils.runLater(this, () -> {
				if (failure != null) {
					statusLabel.setText("Query failed: " + failure);
				} else {
					// Row numbers start after the page offset: pageStart 50 numbers the first
					// shown document 51.
					results.setDocuments(shown, run.getPageStart() + 1);
					statusLabel.setText(run.describePage(shown.size(), count));
				}
				// Relayouts the whole tree of children because the label text and the pane
				// contents changed size.
				layout(true, true);
			});
		}, "Results " + databaseName + "." + collectionName).start();
	}

	public DocumentsPane getResults() {
		return results;
	}

	public String getStatusText() {
		return statusLabel.getText();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	/** Exports the documents shown as a JSON array file. */
	@Override
	public void exportResults() {
		results.exportResults();
	}

	/** Public, so that calls reach the state registration instead of SWT's package-private register(). */
	@Override
	public void register() {
		t3.utils.gui.TabContent.super.register();
	}
}
