/*
 * Opens a view's documents in a tab. It reuses ViewResultsView with the view's name as the
 * collection name, so the query reads the view itself. The source collection's name is only kept
 * for callers.
 */
package t3.eldanex.gui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.ClosableTab;

/** A tab with the first page of a view's documents (the view is read on its own name). */
public class ViewTab extends ViewResultsView {
	private final String sourceName;

	public static ViewTab create(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			String databaseName, String sourceName, String viewName, ClosableTab tabItem) {
		// The view name is passed as the collection name, so reads go to the view and sourceName
		// is not used for them.
		ViewTab tab = new ViewTab(parent, connection, databaseName, sourceName, viewName);
		// The tab item is optional; when it is missing or disposed the view is built but not
		// attached.
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setControl(tab);
		}
		// Loading starts right away with the default query.
		tab.load();
		return tab;
	}

	protected ViewTab(Composite parent, Connection connection, String databaseName, String sourceName, String viewName) {
		super(parent, connection, databaseName, viewName);
		this.sourceName = sourceName;
	}

	/** The collection the view reads. */
	public String getSourceName() {
		return sourceName;
	}
}
