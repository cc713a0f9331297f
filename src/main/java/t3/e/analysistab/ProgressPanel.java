/*
 * Progress page of an analysis tab, built inside the tab's card holder; it resets itself each time
 * it is shown and lets the user stop the run.
 */
package t3.e.analysistab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/** The page an analysis tab shows while an analysis runs: a message, a bar and Cancel. */
public class ProgressPanel extends Composite {

	private final Label message;
	/**
	 * Package-private, so other classes of this package can move the bar and disable Cancel
	 * directly.
	 */
	final ProgressBar progressBar;
	final Button cancelButton;

	public ProgressPanel(AnalysisTab tab) {
		super(tab.cardHolder, SWT.NONE);
		setLayout(new GridLayout(1, false));
		message = new Label(this, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		// With a maximum of 100 and SWT's default minimum of 0, setProgress takes a percentage.
		progressBar.setMaximum(100);
		GridData bar = new GridData(SWT.FILL, SWT.CENTER, true, false);
		bar.widthHint = 400;
		progressBar.setLayoutData(bar);
		cancelButton = new Button(this, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> {
			// The analysis is stopped before the tab goes back to its input page.
			tab.analysisService.remove(tab);
			tab.showInputAgain();
		});
		// A new run starts from an empty bar with Cancel enabled.
		addListener(SWT.Show, e -> {
			setMessage("Starting the analysis ...");
			progressBar.setSelection(0);
			cancelButton.setEnabled(true);
		});
	}

	public void setMessage(String text) {
		message.setText(text);
		// Lays the panel out again so the wrapping label gets a height that fits the new text.
		layout(true);
	}

	public void setProgress(int percent) {
		progressBar.setSelection(percent);
	}
}
