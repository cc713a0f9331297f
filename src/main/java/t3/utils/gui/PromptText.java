/*
 * A Text subclass that fixes a single-line bordered style, sets the prompt, and trims the text it
 * returns.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** A one-line text field showing a grey prompt while empty. */
public class PromptText extends Text {

	public PromptText(Composite parent, String prompt, int style) {
		// SINGLE and BORDER are always added to whatever style the caller passes.
		super(parent, style | SWT.SINGLE | SWT.BORDER);
		setMessage(prompt);
	}

	/** The text without leading and trailing blanks. */
	public String getValue() {
		return getText().trim();
	}

	/**
	 * Overridden to do nothing so that SWT accepts the subclass.
	 */
	@Override
	protected void checkSubclass() {
		// a plain extension of Text
	}
}
