/*
 * Extends JFace's InputDialog with a multi-line option. A second constructor takes the title,
 * message, start value and check from an Input object, and on OK the accepted text is written back
 * into it.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/** Asks for one text value; OK stays disabled while the validator reports an error. */
public class InputDialog extends org.eclipse.jface.dialogs.InputDialog {

	/** A value asked for by an {@link InputDialog}: its texts, its value, its check. */
	public interface Input {
		String getTitle();

		String getMessage();

		String getValue();

		void setValue(String value);

		/** Null when the text is acceptable, else the error to show. */
		String validate(String text);
	}

	private final boolean multiLine;
	private final Input input;

	public InputDialog(Shell shell, String title, String message, String initialValue, IInputValidator validator,
			boolean multiLine) {
		super(shell, title, message, initialValue, validator);
		this.multiLine = multiLine;
		this.input = null;
	}

	/** Asks for the input's value; on OK the value is stored in the input. */
	public InputDialog(Shell shell, Input input) {
		// validate has the shape of IInputValidator.isValid, where null means acceptable, so it
		// can be passed as a method reference.
		super(shell, input.getTitle(), input.getMessage(), input.getValue(), input::validate);
		this.multiLine = false;
		this.input = input;
	}

	@Override
	protected int getInputTextStyle() {
		return multiLine ? SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP : super.getInputTextStyle();
	}

	@Override
	protected boolean isResizable() {
		// Only the multi-line form can be resized.
		return multiLine;
	}

	@Override
	protected void okPressed() {
		if (input != null) {
			// Read before super.okPressed closes the dialog and disposes the field. With the first
			// constructor there is no Input, so the text is only available through JFace's
			// getValue.
			input.setValue(getText().getText());
		}
		super.okPressed();
	}
}
