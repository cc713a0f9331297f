/*
 * Shows the stats of a compare job in a tab of the main window: a title line stamped with the
 * local time, followed by a ResultsPanel filled once with the stats. open adds a closable tab to
 * the currently selected document of the window's tab area, builds this view inside that document,
 * and brings the tab to the front. It creates widgets, so it must run on the UI thread, which is
 * how ComparisonRunner calls it.
 */
package t3.compare.ui;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.compare.ComparisonStats;
import eldanex.gui.ConnectionTreeActions;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.TabArea;

/** A tab with the results of a compare job run (from the task library or a schedule). */
public class ComparisonResultsTab extends Composite implements TabContent<Object> {

	private final ResultsPanel results;

	public ComparisonResultsTab(Composite parent, String title, List<ComparisonStats> stats) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		// The time shown is when the tab was built, not when the comparison ran.
		new Label(this, SWT.NONE).setText(title + " \u2014 compared at "
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		results = new ResultsPanel(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(results);
		results.setResults(stats);
	}

	public ResultsPanel getResultsPanel() {
		return results;
	}

	/** Opens a results tab in the main window's tab area. */
	public static ComparisonResultsTab open(ConnectionTreeActions window, String title, List<ComparisonStats> stats) {
		TabArea area = window.getTabFolder();
		TabDocument doc = area.getSelectedDocument();
		// The tab is added to the selected document, and the view's parent must be that same
		// document so that the tab can show it as its control.
		ClosableTab item = area.addTab(doc);
		item.setShowClose(true);
		item.setText("Compare: " + title);
		ComparisonResultsTab view = new ComparisonResultsTab(doc, title, stats);
		item.setControl(view);
		area.showTab(item);
		return view;
	}
}
