/*
 * Opens a single-file dialog from the inherited settings and wraps the returned path in a File,
 * passing null through on cancel.
 */
package t3.utils.widgets;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/** Asks for one existing file to open. */
public class OpenFileDialog extends FileChooser<OpenFileDialog> {

	public OpenFileDialog(Shell shell, String title) {
		super(shell, title);
	}

	/** The chosen file; null when cancelled. */
	public File show() {
		String path = newDialog(SWT.OPEN).open();
		return path == null ? null : new File(path);
	}
}
