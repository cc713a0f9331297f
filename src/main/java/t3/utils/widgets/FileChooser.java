/*
 * Base class for the SWT file dialogs. Subclasses set title, filters, initial name and folder
 * through chainable setters, then call newDialog with their own SWT style to get a configured
 * dialog. The type parameter is the subclass itself, so each setter returns the subclass type and
 * a chain can continue into the subclass's own methods.
 */
package t3.utils.widgets;

import java.io.File;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.FileFilter;

/**
 * Common settings of the file dialogs: title, filters, file name and folder. The setters return
 * the dialog itself.
 */
public abstract class FileChooser<T extends FileChooser<T>> {
	private final Shell shell;
	private final String title;
	private FileFilter[] filters = new FileFilter[0];
	private String fileName;
	private String filterPath;

	protected FileChooser(Shell shell, String title) {
		this.shell = shell;
		this.title = title;
	}

	@SuppressWarnings("unchecked")
	private T self() {
		// The unchecked cast holds as long as each subclass passes itself as T, as in
		// FileChooser<OpenFileDialog>.
		return (T) this;
	}

	public T setFilters(FileFilter... filters) {
		// Null becomes an empty array, so newDialog can read the length without a null check.
		this.filters = filters == null ? new FileFilter[0] : filters;
		return self();
	}

	public T withFilters(FileFilter... filters) {
		return setFilters(filters);
	}

	public T setDefaultName(String name) {
		this.fileName = name;
		return self();
	}

	public T withFileName(String name) {
		return setDefaultName(name);
	}

	public T withFilterPath(String folder) {
		this.filterPath = folder;
		return self();
	}

	/** Starts in the file's folder, with its name, when a path is given. */
	public T setFilePath(String path) {
		if (path != null && !path.isEmpty()) {
			File file = new File(path);
			// A folder path sets only the folder, while a file path sets both. For example,
			// "/tmp/out.json" starts in "/tmp" with the name "out.json", and a bare "out.json" has
			// no parent, so the folder is left unset.
			if (file.isDirectory()) {
				filterPath = file.getPath();
			} else {
				filterPath = file.getParent();
				fileName = file.getName();
			}
		}
		return self();
	}

	/** An SWT file dialog with these settings. */
	protected FileDialog newDialog(int style) {
		FileDialog dialog = new FileDialog(shell, style);
		dialog.setText(title);
		// Names and patterns are handed to SWT as parallel arrays, matched by index.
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
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		if (filterPath != null) {
			dialog.setFilterPath(filterPath);
		}
		return dialog;
	}
}
