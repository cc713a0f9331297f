/*
 * Shows the outcome of comparing collection pairs in two tables split vertically: a summary with
 * one row per pair and, below it, the non-equal documents of the selected pair. setResults fills
 * the summary in list order, so a row's index is also its index into the stored results, and
 * showDetails relies on that when a row is selected. Double-clicking a details row reads the
 * outcome kept on that row and shows both documents as JSON.
 */
package t3.compare.ui;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.compare.CollectionConfig;
import app.compare.ComparisonStats;
import t3.compare.engine.outcome.ComparisonOutcome;
import t3.compare.model.ComparisonCounts;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The results of compared collection pairs: one row per pair with its counts (equal, different,
 * only in source, only in target), and the documents that are not equal for the selected pair.
 */
public class ResultsPanel extends Composite {

	/**
	 * Caps the details table: only non-equal outcomes count, and once 10000 rows have been added
	 * the next non-equal one ends the loop.
	 */
	private static final int MAX_ROWS = 10000;

	private final Table summary;
	private final Table details;
	/**
	 * getResults returns this list as is, so callers see, and can change, the list that the rows
	 * index into.
	 */
	private final List<ComparisonStats> results = new ArrayList<>();

	public ResultsPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		summary = table(sash, "Source", 200, "Target", 200, "Equal", 70, "Different", 70, "Only in source", 100,
				"Only in target", 100, "Notes", 200);
		details = table(sash, "Status", 110, "Key", 220, "Different fields", 300);
		// The summary gets one third of the height and the details two thirds.
		sash.setWeights(1, 2);
		summary.addListener(SWT.Selection, e -> showDetails(summary.getSelectionIndex()));
		details.addListener(SWT.DefaultSelection, e -> showDocuments());
	}

	/**
	 * Columns alternate a String title and an Integer width; an odd count or other types fail with
	 * an exception.
	 */
	private static Table table(Composite parent, Object... columns) {
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (int i = 0; i < columns.length; i += 2) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText((String) columns[i]);
			column.setWidth((Integer) columns[i + 1]);
		}
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
		return table;
	}

	public void setResults(List<ComparisonStats> newResults) {
		results.clear();
		results.addAll(newResults);
		summary.removeAll();
		for (ComparisonStats stats : results) {
			TableItem item = new TableItem(summary, SWT.NONE);
			ComparisonCounts counts = ComparisonCounts.of(stats);
			// For a failed pair the four count columns stay blank and Notes joins the errors with
			// "; ". Otherwise Notes says e.g. "3 skipped", or nothing.
			boolean failed = !stats.getErrors().isEmpty();
			item.setText(new String[] { describe(stats.getComparisonConfig().getSourceConfig()),
					describe(stats.getComparisonConfig().getTargetConfig()), failed ? "" : "" + counts.equal,
					failed ? "" : "" + counts.different, failed ? "" : "" + counts.onlySource, failed ? "" : "" + counts.onlyTarget,
					failed ? String.join("; ", stats.getErrors()) : counts.skipped > 0 ? counts.skipped + " skipped" : "" });
		}
		// A programmatic select() sends no Selection event in SWT, so the details are filled
		// directly.
		if (!results.isEmpty()) {
			summary.select(0);
			showDetails(0);
		} else {
			// With no pairs, this clears the details left from earlier results.
			details.removeAll();
		}
	}

	public List<ComparisonStats> getResults() {
		return results;
	}

	private static String describe(CollectionConfig side) {
		return side.getDatabaseName() + "." + side.getCollectionName() + " @ " + side.getConnectionName();
	}

	private void showDetails(int index) {
		details.removeAll();
		// Covers the -1 from an empty selection and pairs that have no outcome list.
		if (index < 0 || index >= results.size() || results.get(index).getResults() == null) {
			return;
		}
		int rows = 0;
		for (Object o : results.get(index).getResults()) {
			// Every element is expected to be a ComparisonOutcome; anything else throws here.
			ComparisonOutcome outcome = (ComparisonOutcome) o;
			if (outcome.isEqual()) {
				continue;
			}
			if (rows++ >= MAX_ROWS) {
				break;
			}
			TableItem item = new TableItem(details, SWT.NONE);
			item.setText(new String[] { outcome.getKind().toString(), String.valueOf(outcome.getKey()),
					String.join(", ", outcome.getDifferentFields()) });
			item.setData(outcome);
		}
	}

	private void showDocuments() {
		TableItem[] selection = details.getSelection();
		if (selection.length == 0) {
			return;
		}
		ComparisonOutcome outcome = (ComparisonOutcome) selection[0].getData();
		MessageDialogs.showInfo(getShell(), "Compared Documents", "Source:\n" + json(outcome.getSource()) + "\n\nTarget:\n"
				+ json(outcome.getTarget()));
	}

	private static String json(Document doc) {
		return doc == null ? "(none)" : doc.toJson();
	}
}
