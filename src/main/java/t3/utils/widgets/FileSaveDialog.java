/*
 * Builds a save-style dialog from the inherited settings each time it opens and returns the chosen
 * path. setOverwrite(true) has SWT confirm before an existing file is replaced.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/** Asks for a file to save to; asks before overwriting an existing file. */
public class FileSaveDialog extends FileChooser<FileSaveDialog> {

	public FileSaveDialog(Shell shell, String title) {
		super(shell, title);
	}

	/** The chosen path; null when cancelled. */
	public String getSelectedPath() {
		org.eclipse.swt.widgets.FileDialog dialog = newDialog(SWT.SAVE);
		dialog.setOverwrite(true);
		return dialog.open();
	}

	public String open() {
		return getSelectedPath();
	}
}
