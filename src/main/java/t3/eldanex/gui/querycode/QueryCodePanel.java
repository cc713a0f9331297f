/*
 * Holds an ExecutedQuery and writes its shell code into a read-only text area; the language bar
 * adds a combo and a copy button. Controls are built on demand: createControls makes the code area
 * and createLanguageBar makes the bar. The bar moves itself above the code area when that area
 * already exists, so either call order puts the bar on top. setQuery only stores the query;
 * refresh or reset shows it.
 */
package t3.eldanex.gui.querycode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.execution.queries.ExecutedQuery;

/**
 * Shows the query that was run as code in a language (mongo shell), read-only, with a copy button.
 */
public class QueryCodePanel extends Composite {

	/** Languages offered; the query is written in the selected one. */
	public static final String[] LANGUAGES = { "mongo shell" };

	private final CodeContext context;
	/**
	 * Kept so that layout data given before createControls is applied when the code area is made.
	 */
	private Object contentLayoutData;
	private Text code;
	private Combo language;
	private ExecutedQuery query;

	public QueryCodePanel(Composite parent, int style, CodeContext context) {
		super(parent, style);
		this.context = context;
	}

	public void setContentLayoutData(Object layoutData) {
		this.contentLayoutData = layoutData;
		// Before createControls there is no code area yet, and the stored data is used at
		// creation.
		if (code != null) {
			code.setLayoutData(layoutData);
		}
	}

	/** Creates the code area. */
	public void createControls() {
		code = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		code.setLayoutData(contentLayoutData != null ? contentLayoutData : new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/** Creates the bar with the language choice and the copy button, above the code. */
	public void createLanguageBar() {
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new GridLayout(3, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(bar, SWT.NONE).setText(context.getSource() + " query as:");
		language = new Combo(bar, SWT.READ_ONLY);
		language.setItems(LANGUAGES);
		language.select(0);
		// Changing the language rebuilds the shown code through refresh.
		language.addListener(SWT.Selection, e -> refresh());
		Button copy = new Button(bar, SWT.PUSH);
		copy.setText("Copy");
		copy.addListener(SWT.Selection, e -> copyToClipboard());
		if (code != null) {
			bar.moveAbove(code);
		}
	}

	public void setQuery(ExecutedQuery query) {
		this.query = query;
	}

	public ExecutedQuery getQuery() {
		return query;
	}

	/** The current query's code in the selected language ("" without a query). */
	public String getCode() {
		// A null query gives an empty string, which copyToClipboard treats as nothing to copy.
		return query == null ? "" : query.toShellCode();
	}

	/** Shows the current query's code. */
	public void refresh() {
		if (code != null && !code.isDisposed()) {
			code.setText(getCode());
		}
	}

	/** Back to the first language, the code scrolled to its start. */
	public void reset() {
		if (language != null && !language.isDisposed()) {
			language.select(0);
		}
		refresh();
		if (code != null && !code.isDisposed()) {
			// A zero selection puts the caret at the start, scrolling the text back to its top.
			code.setSelection(0);
		}
	}

	private void copyToClipboard() {
		String text = getCode();
		// With no query the clipboard is left as it was.
		if (text.isEmpty()) {
			return;
		}
		// The clipboard holds native resources, so it is disposed in finally even if setContents
		// throws.
		Clipboard clipboard = new Clipboard(getDisplay());
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
