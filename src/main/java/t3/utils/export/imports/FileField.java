/*
 * Adds a label and a text-plus-Browse row to a two-column form, and lets the user fill the text
 * through a folder dialog or an open or save file dialog. setMode may change the mode and filters
 * later; browse reads them on each click, so the change applies from the next click. The path read
 * back is trimmed.
 */
package t3.utils.export.imports;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.FileFilter;

/** A form row (two columns): a label, and a path field with a "Browse..." button (a file to open or save, or a folder). */
public class FileField {

	public enum Mode {
		OPEN, SAVE, FOLDER
	}

	private final Text text;
	private Mode mode;
	private FileFilter[] filters;

	public FileField(Composite form, String label, Mode mode, FileFilter... filters) {
		this.mode = mode;
		this.filters = filters;
		new Label(form, SWT.NONE).setText(label);
		// The inner two-column composite with zero margins keeps the text and the button together
		// in the form's second cell.
		Composite row = new Composite(form, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text = new Text(row, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(row, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> browse());
	}

	public void setMode(Mode mode, FileFilter... filters) {
		this.mode = mode;
		this.filters = filters;
	}

	private void browse() {
		String chosen;
		if (mode == Mode.FOLDER) {
			DirectoryDialog dialog = new DirectoryDialog(text.getShell());
			dialog.setFilterPath(text.getText());
			chosen = dialog.open();
		} else {
			FileDialog dialog = new FileDialog(text.getShell(), mode == Mode.SAVE ? SWT.SAVE : SWT.OPEN);
			// Names and patterns are parallel arrays with one index per filter; with no filters
			// the dialog keeps its default.
			if (filters.length > 0) {
				String[] names = new String[filters.length];
				String[] patterns = new String[filters.length];
				for (int i = 0; i < filters.length; i++) {
					names[i] = filters[i].getName();
					patterns[i] = filters[i].getPattern();
				}
				dialog.setFilterNames(names);
				dialog.setFilterExtensions(patterns);
			}
			// In SAVE mode the dialog asks before overwriting an existing file.
			dialog.setOverwrite(mode == Mode.SAVE);
			dialog.setFileName(text.getText());
			chosen = dialog.open();
		}
		// null means the dialog was cancelled, so the field keeps its text.
		if (chosen != null) {
			text.setText(chosen);
		}
	}

	public String getPath() {
		return text.getText().trim();
	}

	public void setPath(String path) {
		// null shows as an empty field.
		text.setText(path == null ? "" : path);
	}
}
