/*
 * Input page of an analysis tab, prefilled from the target window: the names, which and how many
 * documents to read, and an optional filter and projection. The radio and check buttons call
 * updateEnabled so that only the relevant controls are editable. The getters turn the widget state
 * into names, a SampleMode and flags. isValid checks the input and reports the first problem; when
 * the input passes, it copies the query texts to the target.
 */
package t3.e.analysistab;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.analysis.session.AnalysisSession;
import t3.schema.MainWindow;
import t3.utils.gui.dialogs.MessageDialogs;

/** The input page of an analysis tab: what to analyse and which documents to read. */
public class SchemaInputPanel extends Composite {

	/**
	 * Supplies the initial values and receives the filter and projection once isValid passes.
	 */
	private final MainWindow target;
	private final Text databaseText;
	private final Text collectionText;
	private final Button allButton;
	private final Button countButton;
	private final Spinner countSpinner;
	private final Button percentButton;
	private final Spinner percentSpinner;
	private final Button randomButton;
	private final Button limitButton;
	private final Text filterText;
	private final Text projectionText;

	public static SchemaInputPanel create(AnalysisTab tab, MainWindow target) {
		return new SchemaInputPanel(tab.cardHolder, target);
	}

	private SchemaInputPanel(Composite parent, MainWindow target) {
		super(parent, SWT.NONE);
		this.target = target;
		// Three columns: a label followed by a control spanning two, or a radio button followed by
		// its spinner.
		setLayout(new GridLayout(3, false));
		databaseText = textRow("Database:", target.getDatabaseName());
		collectionText = textRow(target.isView() ? "View:" : "Collection:", target.getCollectionName());

		new Label(this, SWT.NONE).setText("Documents:");
		allButton = radio("All documents", 2);
		// Empty labels fill the first column so that the next radio button starts in the second.
		new Label(this, SWT.NONE);
		countButton = radio("A number of documents:", 1);
		// Count defaults to 1000 (at least 1) and percentage to 10 (within 1..100); the count
		// radio starts selected.
		countSpinner = spinner(1000, 1, Integer.MAX_VALUE);
		new Label(this, SWT.NONE);
		percentButton = radio("A percentage of the documents:", 1);
		percentSpinner = spinner(10, 1, 100);
		countButton.setSelection(true);

		new Label(this, SWT.NONE);
		randomButton = check("Random documents (else the first ones)", true);
		new Label(this, SWT.NONE);
		// Preselected when the target already has a filter or projection.
		limitButton = check("Limit to the documents matching this query:", target.getFilter().isPresent() || target.getProjection().isPresent());
		filterText = textRow("Filter:", target.getFilter().orElse(""));
		projectionText = textRow("Projection:", target.getProjection().orElse(""));
		limitButton.addListener(SWT.Selection, e -> updateEnabled());
		allButton.addListener(SWT.Selection, e -> updateEnabled());
		countButton.addListener(SWT.Selection, e -> updateEnabled());
		percentButton.addListener(SWT.Selection, e -> updateEnabled());
		// Sets the enabled state for the defaults before any click.
		updateEnabled();
	}

	private Text textRow(String label, String value) {
		new Label(this, SWT.NONE).setText(label);
		Text text = new Text(this, SWT.BORDER);
		text.setText(value == null ? "" : value);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = 360;
		text.setLayoutData(data);
		return text;
	}

	private Button radio(String label, int span) {
		Button button = new Button(this, SWT.RADIO);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, span, 1));
		return button;
	}

	private Button check(String label, boolean selected) {
		Button button = new Button(this, SWT.CHECK);
		button.setText(label);
		button.setSelection(selected);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		return button;
	}

	private Spinner spinner(int value, int min, int max) {
		Spinner spinner = new Spinner(this, SWT.BORDER);
		// The arguments are value, minimum, maximum, no decimal digits, step 1 and page step 100.
		spinner.setValues(value, min, max, 0, 1, 100);
		return spinner;
	}

	private void updateEnabled() {
		countSpinner.setEnabled(countButton.getSelection());
		percentSpinner.setEnabled(percentButton.getSelection());
		randomButton.setEnabled(!allButton.getSelection());
		filterText.setEnabled(limitButton.getSelection());
		projectionText.setEnabled(limitButton.getSelection());
	}

	public String getDatabaseName() {
		return databaseText.getText().trim();
	}

	public String getCollectionName() {
		return collectionText.getText().trim();
	}

	/**
	 * The spinners' ranges already match what SampleMode's factories clamp to.
	 */
	public SampleMode getSampleMode() {
		if (allButton.getSelection()) {
			return SampleMode.all();
		}
		return percentButton.getSelection() ? SampleMode.percentage(percentSpinner.getSelection())
				: SampleMode.count(countSpinner.getSelection());
	}

	public boolean isRandomSample() {
		// With All selected this is false even if the box is still checked.
		return !allButton.getSelection() && randomButton.getSelection();
	}

	public boolean isLimited() {
		return limitButton.getSelection();
	}

	/**
	 * Whether the input can be run; else the problem is shown. The query typed here becomes the
	 * target's.
	 */
	public boolean isValid() {
		// Names are checked first, and the JSON only when the limit box is on; the first problem
		// found is shown.
		String problem = AnalysisSession.checkNames(getDatabaseName(), getCollectionName());
		if (problem == null && isLimited()) {
			problem = checkJson(filterText.getText(), "filter");
			if (problem == null) {
				problem = checkJson(projectionText.getText(), "projection");
			}
		}
		if (problem != null) {
			MessageDialogs.showError(getShell(), "Run Analysis", problem);
			return false;
		}
		// Both texts go to the target even when the limit box is off.
		target.setFilter(filterText.getText());
		target.setProjection(projectionText.getText());
		return true;
	}

	private static String checkJson(String text, String what) {
		// Blank text means no filter or projection and passes; otherwise the parser's message is
		// put into the problem.
		if (text.isBlank()) {
			return null;
		}
		try {
			Document.parse(text);
			return null;
		} catch (RuntimeException e) {
			return "The " + what + " is not valid JSON: " + e.getMessage();
		}
	}
}
