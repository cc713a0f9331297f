/*
 * Editor tab for an aggregation on one collection. The stages are kept as JSON strings in an
 * AggregationPipeline and listed by number and operator; the selected stage is edited in a code
 * editor that writes every change straight back. Run validates the stages, queries on a worker
 * thread, then returns to the UI thread to show the documents or the error. A generation counter
 * lets only the latest run update the page. Bookmarks load a pipeline and run it, and the static
 * factories also make ViewEditor tabs for new or existing views.
 */
package t3.eldanex.gui.aggregation.editor;

import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DatabaseInfoBar;
import eldanex.gui.TargetKind;
import t3.eldanex.gui.aggregation.model.AggregationPipeline;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.views.editors.ViewEditor;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocumentsPane;
import t3.utils.connman.Driver;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * The aggregation editor of a collection: the pipeline's stages in a list, the selected stage
 * edited as JSON, Run shows the result documents (up to the result limit).
 */
public class AggregationEditor extends Composite implements ConnectionTabContent, t3.utils.gui.TabContent<Object>, DocsView {
	protected final ConnectionTreeActions appWindow;
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final ClosableTab tabItem;
	/**
	 * Stage texts in order; after every refreshList, index i matches list row i.
	 */
	private final AggregationPipeline pipeline = new AggregationPipeline();
	protected final DatabaseInfoBar infoBar;
	protected final Composite toolBar;
	private final org.eclipse.swt.widgets.List stageList;
	private final CodeEditor stageEditor;
	private final Spinner limitSpinner;
	private final Button runButton;
	private final Label statusLabel;
	private final Label errorLabel;
	private final DocumentsPane results;
	/**
	 * Index of the stage shown in the editor, or -1; the modify listener writes back only for a
	 * valid index.
	 */
	private int selected = -1;
	/**
	 * Raised by each run; a finished run whose number is no longer current is ignored.
	 */
	private int generation;

	public static AggregationEditor create(Composite parent, Connection connection, String databaseName,
			String collectionName, ConnectionTreeActions appWindow, ClosableTab tabItem) {
		AggregationEditor editor = new AggregationEditor(parent, SWT.NONE, connection, databaseName, collectionName, appWindow, tabItem);
		// A new editor starts with one empty $match stage, selected.
		editor.addStage("{ $match: {} }");
		return editor;
	}

	/** A tab that creates a view on the collection from the pipeline edited. */
	public static ViewEditor createForView(Composite parent, int style, boolean newView, Connection connection,
			String databaseName, String collectionName, boolean runnable, ConnectionTreeActions appWindow, ClosableTab tabItem) {
		ViewEditor editor = new ViewEditor(parent, style, connection, databaseName, collectionName, null, appWindow, tabItem);
		editor.addStage("{ $match: {} }");
		return editor;
	}

	/** A tab that edits the pipeline of an existing view. */
	public static ViewEditor createForEditView(Composite parent, int style, Connection connection, String databaseName,
			Driver view, ConnectionTreeActions appWindow, ClosableTab tabItem) {
		// For an existing view, the pipeline runs on the collection the view is defined on,
		// starting with the view's stages.
		ViewEditor editor = new ViewEditor(parent, style, connection, databaseName, view.getViewOn(), view.getName(), appWindow, tabItem);
		editor.setPipeline(AggregationPipeline.of(view.getPipeline()));
		return editor;
	}

	protected AggregationEditor(Composite parent, int style, Connection connection, String databaseName,
			String collectionName, ConnectionTreeActions appWindow, ClosableTab tabItem) {
		super(parent, style);
		this.appWindow = appWindow;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.tabItem = tabItem;
		setLayout(new GridLayout(1, false));
		infoBar = DatabaseInfoBar.openBar(this, connection, databaseName, collectionName, TargetKind.COLLECTION, Optional.empty());

		toolBar = new Composite(this, SWT.NONE);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Nine columns: five buttons, the limit label and spinner, the status label that takes the
		// spare width, and a filler.
		toolBar.setLayout(new GridLayout(9, false));
		runButton = button("Run", this::run);
		button("Add Stage", () -> addStage("{ $match: {} }"));
		button("Remove Stage", this::removeStage);
		button("Up", () -> moveStage(-1));
		button("Down", () -> moveStage(1));
		new Label(toolBar, SWT.NONE).setText("Result limit:");
		limitSpinner = new Spinner(toolBar, SWT.BORDER);
		// Default 50, range 0..1000000 where 0 means all documents, step 1, page step 50.
		limitSpinner.setValues(50, 0, 1000000, 0, 1, 50);
		limitSpinner.setToolTipText("0 = all documents");
		statusLabel = new Label(toolBar, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(toolBar, SWT.NONE);

		SashForm vertical = new SashForm(this, SWT.VERTICAL);
		vertical.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SashForm stages = new SashForm(vertical, SWT.HORIZONTAL);
		stageList = new org.eclipse.swt.widgets.List(stages, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		stageEditor = new CodeEditor(stages, SWT.BORDER, EditorKind.JAVA_JSON, 8);
		// The stage list takes a quarter of the width and the editor the rest.
		stages.setWeights(new int[] {1, 3});
		Composite bottom = new Composite(vertical, SWT.NONE);
		bottom.setLayout(new GridLayout(1, false));
		errorLabel = new Label(bottom, SWT.WRAP);
		errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		results = new DocumentsPane(bottom, SWT.NONE);
		results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The stages get two fifths of the height and the results three fifths.
		vertical.setWeights(new int[] {2, 3});

		stageList.addListener(SWT.Selection, e -> select(stageList.getSelectionIndex()));
		stageEditor.addTextModifyListener(e -> {
			if (selected >= 0 && selected < pipeline.size()) {
				pipeline.set(selected, stageEditor.getText());
				// The list label follows the edit, e.g. typing a new operator renames the row.
				stageList.setItem(selected, label(selected));
			}
		});
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setText("Aggregation: " + databaseName + "." + collectionName);
			// The tab's control is replaced only when it shows something else.
			if (tabItem.getControl() != this) {
				tabItem.setControl(this);
			}
		}
	}

	protected Button button(String text, Runnable action) {
		Button button = new Button(toolBar, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	/**
	 * Takes the first '$' and the letters or digits after it, e.g. "{ $match: {} }" at index 0
	 * gives "1. $match". Text without a '$' gives "1. (stage)".
	 */
	private String label(int index) {
		String text = pipeline.getStages().get(index).trim();
		int op = text.indexOf('$');
		String name = "(stage)";
		if (op >= 0) {
			int end = op + 1;
			while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
				end++;
			}
			name = text.substring(op, end);
		}
		return (index + 1) + ". " + name;
	}

	/**
	 * All labels are rebuilt because removing or moving a stage renumbers the stages after it.
	 */
	private void refreshList() {
		stageList.removeAll();
		for (int i = 0; i < pipeline.size(); i++) {
			stageList.add(label(i));
		}
	}

	private void select(int index) {
		// Cleared before setText so that the modify event fired by loading a stage doesn't write
		// it over the previously selected one.
		selected = -1;
		if (index >= 0 && index < pipeline.size()) {
			stageList.setSelection(index);
			stageEditor.setText(pipeline.getStages().get(index));
			selected = index;
		} else {
			stageEditor.setText("");
		}
	}

	public void addStage(String json) {
		pipeline.add(json);
		refreshList();
		// Selects the new last stage so that it can be edited at once.
		select(pipeline.size() - 1);
	}

	private void removeStage() {
		if (selected >= 0) {
			int index = selected;
			pipeline.remove(index);
			refreshList();
			// Keeps the same position or moves to the new last stage, e.g. removing the third of
			// three selects the second. Removing the only stage selects -1 and empties the editor.
			select(Math.min(index, pipeline.size() - 1));
		}
	}

	private void moveStage(int delta) {
		int index = selected;
		// Nothing is redrawn when move reports that it didn't move; otherwise the selection
		// follows the stage.
		if (pipeline.move(index, delta)) {
			refreshList();
			select(index + delta);
		}
	}

	public AggregationPipeline getPipeline() {
		return pipeline;
	}

	/** Replaces the stages shown. */
	public void setPipeline(AggregationPipeline stages) {
		// Fills the existing pipeline in place, so the object returned by getPipeline stays the
		// one being edited.
		pipeline.getStages().clear();
		pipeline.getStages().addAll(stages.getStages());
		refreshList();
		select(pipeline.size() > 0 ? 0 : -1);
	}

	/** Loads a saved aggregation and runs it. */
	public void openBookmark(QueryBookmark bookmark, boolean viewed) {
		// Payload B bookmarks carry a pipeline; for others, the payload is parsed as an array, and
		// a parse error is shown without running anything.
		if (bookmark instanceof ResourceSharePayloadB) {
			setPipeline(AggregationPipeline.of(((ResourceSharePayloadB) bookmark).getPipeline()));
		} else {
			try {
				setPipeline(AggregationPipeline.parseArray(bookmark.getPayload()));
			} catch (AggregationPipeline.StageException e) {
				showError(e.getMessage());
				return;
			}
		}
		infoBar.setBookmark(bookmark);
		run();
	}

	/** Runs the pipeline off the UI thread and shows the result documents. */
	public void run() {
		List<Document> stages;
		try {
			// Invalid JSON stops the run and selects the failing stage, showing its message.
			stages = pipeline.toDocuments();
		} catch (AggregationPipeline.StageException e) {
			select(e.getStage());
			showError(e.getMessage());
			return;
		}
		if (connection == null) {
			showError("Not connected");
			return;
		}
		// Widget values are read here on the UI thread, because SWT widgets can't be read from the
		// worker.
		final int limit = limitSpinner.getSelection();
		final int current = ++generation;
		// The worker runs its own AggregationPipeline, made from the current stages.
		final AggregationPipeline run = new AggregationPipeline(pipeline.getStages());
		showError("");
		statusLabel.setText("Running " + stages.size() + " stage(s)...");
		// Disabled until the latest run's result comes back; only that callback enables it again.
		runButton.setEnabled(false);
		new NamedThread(() -> {
			List<Document> found = null;
			Throwable failure = null;
			try {
				found = run.run(connection.getDatabase(databaseName).getCollection(collectionName), limit);
			} catch (Throwable e) {
				failure = e;
			}
			// Effectively final copies for the lambda below.
			List<Document> shown = found;
			Throwable error = failure;
			ItemUtils.runLater(this, () -> {
				// A newer run has started, so this result is dropped.
				if (current != generation) {
					return;
				}
				runButton.setEnabled(true);
				if (error != null) {
					Logger.info("Aggregation on {}.{} failed: {}", databaseName, collectionName, error.getMessage());
					showError("Aggregation failed: " + error.getMessage());
					statusLabel.setText("");
				} else {
					results.setDocuments(shown, 1);
					// With a limit of 50 and 50 documents, this reads "50 document(s) (limit
					// reached)"; a limit of 0 never adds that note.
					statusLabel.setText(shown.size() + " document(s)" + (limit > 0 && shown.size() == limit ? " (limit reached)" : ""));
				}
				// Lays out again so the label fits its new text.
				statusLabel.getParent().layout(true, true);
			});
		}, "Aggregation " + databaseName + "." + collectionName).start();
	}

	public DocumentsPane getResults() {
		return results;
	}

	public String getStatusText() {
		return statusLabel.getText();
	}

	public String getErrorText() {
		return errorLabel.getText();
	}

	protected void showError(String message) {
		errorLabel.setText(message == null ? "" : message);
		errorLabel.getParent().layout(true, true);
	}

	protected void showStatus(String message) {
		statusLabel.setText(message);
		statusLabel.getParent().layout(true, true);
	}

	@Override
	public ClosableTab getTabItem() {
		// The editor's own tab is used only while it still shows this editor; otherwise the
		// interface's default decides.
		if (tabItem != null && !tabItem.isDisposed() && tabItem.getControl() == this) {
			return tabItem;
		}
		return t3.utils.gui.TabContent.super.getTabItem();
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
