/*
 * A bordered single-line Text subclass that takes its starting value at construction.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** A one-line text field, started with a value. */
public class TextInput extends Text {

	public TextInput(Composite parent, String initialValue) {
		super(parent, SWT.SINGLE | SWT.BORDER);
		// A null value leaves the field empty, because SWT's setText does not accept null.
		if (initialValue != null) {
			setText(initialValue);
		}
	}

	/**
	 * Overridden to do nothing so that SWT accepts the subclass.
	 */
	@Override
	protected void checkSubclass() {
		// a plain extension of Text
	}
}
