/*
 * Adds no behaviour of its own; its inherited setters return FileSaveDialog.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Shell;

/** The save dialog ({@link FileSaveDialog}) under the name some callers use. */
public class SaveFileDialog extends FileSaveDialog {

	public SaveFileDialog(Shell shell, String title) {
		super(shell, title);
	}
}
