/*
 * File kinds for the editor tabs, each with its dialog filters fixed when the enum loads.
 */
package t3.utils;

/** The kinds of files the editor tabs open and save, with their file dialog filters. */
public enum FileType {
	SCRIPT("Script", new FileFilter("JavaScript files (*.js)", "*.js"), new FileFilter("Text files (*.txt)", "*.txt")),
	SQL("SQL Query", new FileFilter("SQL files (*.sql)", "*.sql"), new FileFilter("Text files (*.txt)", "*.txt")),
	JSON("JSON", new FileFilter("JSON files (*.json)", "*.json"));

	private final String name;
	private final FileFilter[] filters;

	FileType(String name, FileFilter... filters) {
		this.name = name;
		// The array is one slot longer than the given filters so All files goes last, e.g. SCRIPT
		// gets JavaScript, Text, then All files.
		FileFilter[] all = new FileFilter[filters.length + 1];
		System.arraycopy(filters, 0, all, 0, filters.length);
		all[filters.length] = FileFilters.ALL_FILES;
		this.filters = all;
	}

	/** e.g. "Script", the title of the editor's dialogs. */
	public String getName() {
		return name;
	}

	/** The type's own filters, then "All files". */
	public FileFilter[] getFilters() {
		// A copy, so callers cannot reorder the shared array; the FileFilter objects inside are
		// shared and immutable.
		return filters.clone();
	}
}
