/*
 * Opens a multi-select dialog and builds full paths itself, because SWT reports the chosen names
 * apart from their shared folder.
 */
package t3.utils.widgets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/** Asks for one or more files to open. */
public class MultiFileDialog extends FileChooser<MultiFileDialog> {

	public MultiFileDialog(Shell shell, String title) {
		super(shell, title);
	}

	/** The chosen files; empty when cancelled. */
	public List<File> getFiles() {
		FileDialog dialog = newDialog(SWT.OPEN | SWT.MULTI);
		List<File> files = new ArrayList<>();
		if (dialog.open() != null) {
			for (String name : dialog.getFileNames()) {
				// For example, folder "/data" with names a.json and b.json gives /data/a.json and
				// /data/b.json.
				files.add(new File(dialog.getFilterPath(), name));
			}
		}
		return files;
	}
}
