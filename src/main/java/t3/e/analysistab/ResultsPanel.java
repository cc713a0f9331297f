/*
 * Results page of an analysis tab. showResult fills the database and collection fields, a one-line
 * summary and a tree built from the result's fields, and keeps the result for later use. Each tree
 * row stores a query document, which showDocuments turns into a Schema on the analysed collection
 * or view and passes to the tab's analysis service. The connection used is the result's own if it
 * has one, else the tab's. generateDocs writes the result as HTML through the same service and
 * opens the file.
 */
package t3.e.analysistab;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.analysis.schema.Schema;
import t3.reports.ReportSource;
import t3.schema.result.AnalysisResult;
import t3.schema.result.FieldStats;
import t3.schema.result.SchemaAnalyzer;
import t3.utils.FileFilter;
import t3.utils.FileFilters;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.SaveFileDialog;

/**
 * The results page of an analysis tab: per field (nested by path) its types, the documents
 * holding it and their share; below a field, one row per type. Double-click shows the documents.
 */
public class ResultsPanel extends Composite {

	private static final FileFilter HTML_FILES = new FileFilter("HTML files (*.html)", "*.html");

	private final AnalysisTab tab;
	private final Text databaseField;
	private final Text collectionField;
	private final Label summary;
	private final Tree tree;
	final Control focusTarget;
	/**
	 * Null until showResult; showDocuments and refresh do nothing while it is null, and
	 * generateDocs expects it to be set.
	 */
	AnalysisResult analysis;
	/**
	 * Preferred over the tab's connection in showDocuments; it is set from the result's source
	 * when the source carries one.
	 */
	private Connection connection;

	public ResultsPanel(AnalysisTab tab) {
		super(tab.cardHolder, SWT.NONE);
		this.tab = tab;
		// Four columns: the two label and text pairs share the first row, and the summary, tree
		// and hint each span all four.
		setLayout(new GridLayout(4, false));
		new Label(this, SWT.NONE).setText("Database:");
		databaseField = new Text(this, SWT.BORDER);
		databaseField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(this, SWT.NONE).setText("Collection:");
		collectionField = new Text(this, SWT.BORDER);
		collectionField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		summary = new Label(this, SWT.WRAP);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		column("Field", 260);
		column("Types", 260);
		column("Documents", 100);
		column("Share", 80);
		// Passes null when nothing is selected, which showDocuments ignores.
		tree.addListener(SWT.DefaultSelection, e -> showDocuments(tree.getSelection().length == 0 ? null : tree.getSelection()[0]));
		Label hint = new Label(this, SWT.NONE);
		hint.setText("Double-click a field or a type to show its documents.");
		hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		focusTarget = tree;
	}

	private void column(String title, int width) {
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText(title);
		column.setWidth(width);
	}

	public Text getDatabaseField() {
		return databaseField;
	}

	public Text getCollectionField() {
		return collectionField;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void showResult(AnalysisResult result) {
		analysis = result;
		// A result without a connection leaves the previous one in place.
		result.getSource().getConnectionOptional().ifPresent(this::setConnection);
		databaseField.setText(result.getDatabaseName());
		collectionField.setText(result.getCollectionName());
		// US format gives fixed grouping, e.g. 12345 shows as 12,345 on any system.
		NumberFormat numbers = NumberFormat.getNumberInstance(Locale.US);
		summary.setText(numbers.format(result.getDocumentCount()) + " of " + numbers.format(result.getTotalCount())
				+ " documents analysed (" + result.getSampleDescription() + "), " + result.getFields().size() + " fields"
				+ result.getSource().getFilter().map(f -> ", filter " + f).orElse("") + ".");
		tree.removeAll();
		// Maps each field path to its row. A field is nested under its parent only if the parent
		// came earlier in getFields; otherwise it becomes a top-level row showing its full path.
		Map<String, TreeItem> items = new HashMap<>();
		for (FieldStats field : result.getFields()) {
			TreeItem parent = field.getParentPath() == null ? null : items.get(field.getParentPath());
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			item.setText(new String[] { parent == null ? field.getPath() : field.getName(), field.describeTypes(),
					numbers.format(field.getCount()), share(field.getCount()) });
			// A field row queries {path: {$exists: true}}; the type rows below it query that
			// path's $type.
			item.setData(new Document(field.getPath(), new Document("$exists", true)));
			// Type rows appear only for mixed fields, e.g. a path seen both as string and as int
			// gets two rows.
			if (field.getTypes().size() > 1) {
				field.getTypes().forEach((type, count) -> {
					TreeItem typeItem = new TreeItem(item, SWT.NONE);
					typeItem.setText(new String[] { "(" + type + ")", type, numbers.format(count), share(count) });
					typeItem.setData(new Document(field.getPath(), new Document("$type", SchemaAnalyzer.queryAlias(type))));
				});
			}
			// Registered so that later child fields can be nested under this row.
			items.put(field.getPath(), item);
		}
		// Only the top-level rows are expanded; nested rows keep their own state.
		for (TreeItem item : tree.getItems()) {
			item.setExpanded(true);
		}
		layout(true, true);
	}

	/**
	 * Percentage of the analysed documents with one decimal, e.g. 250 of 1000 gives "25.0 %". With
	 * no documents it is "-".
	 */
	private String share(long count) {
		long documents = analysis.getDocumentCount();
		return documents == 0 ? "-" : String.format(Locale.US, "%.1f %%", 100.0 * count / documents);
	}

	private void showDocuments(TreeItem item) {
		if (item == null || analysis == null) {
			return;
		}
		Connection target = connection != null ? connection : tab.getConnection();
		if (target == null) {
			MessageDialogs.showInfo(getShell(), "Show Documents", "Connect to the server of this result first.");
			return;
		}
		String database = analysis.getDatabaseName();
		String name = analysis.getCollectionName();
		// Views and collections need different sources; the database and name come from the
		// result, not from the text fields.
		ReportSource source = analysis.getSource().isView() ? ReportSource.forView(target, true, database, name)
				: ReportSource.forCollection(target, true, database, name);
		Document query = (Document) item.getData();
		// The first column's text names the query, e.g. "Schema: (string)" for a type row.
		tab.analysisService.showDocuments(new Schema(source, database, name, query), "Schema: " + item.getText(0));
	}

	/**
	 * Rebuilds the page from the kept result; does nothing before any result is shown or after
	 * disposal.
	 */
	public void refresh() {
		if (analysis != null && !tree.isDisposed()) {
			showResult(analysis);
		}
	}

	/** Asks for an HTML file, writes the documentation of the result there and opens it. */
	public void generateDocs() {
		// Suggests database_collection.html; a null from the dialog means the user cancelled.
		String selected = new SaveFileDialog(getShell(), "Generate documentation")
				.withFilters(HTML_FILES, FileFilters.ALL_FILES)
				.withFileName(analysis.getDatabaseName() + "_" + analysis.getCollectionName() + ".html")
				.open();
		if (selected == null) {
			return;
		}
		try {
			tab.analysisService.generateDocumentation(analysis, new File(selected));
		} catch (Exception e) {
			Logger.warn(e, "Could not write the documentation to {}", selected);
			MessageDialogs.showError(getShell(), "Generate Documentation", "Couldn't write " + selected, e);
			return;
		}
		// launch returns false when nothing opens the file, so the path is shown instead.
		if (!Program.launch(selected)) {
			MessageDialogs.showInfo(getShell(), "Generate Documentation", "The documentation was written to " + selected);
		}
	}
}
