/*
 * Shared dialog filters; ALL_FILES is also the last entry of every FileType's filter list.
 */
package t3.utils;

/** File dialog filters used by several tabs. */
public final class FileFilters {

	/** Saved schema analysis results. */
	public static final FileFilter ANALYSIS_RESULTS = new FileFilter("Analysis results (*.3tse)", "*.3tse");

	public static final FileFilter ALL_FILES = new FileFilter("All files (*.*)", "*.*");

	private FileFilters() {
	}
}
