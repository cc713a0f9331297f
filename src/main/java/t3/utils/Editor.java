/*
 * Contract for an editor tab that may be linked to a file. Saving is split in two: getContent
 * reads the text on the calling thread, then saveScript writes it from a background thread. The
 * default methods derive closing, the modified state and the tab title from the abstract ones.
 */
package t3.utils;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * A tab editing a script that can be saved to a file (ConnectionTreeActions.saveScript,
 * confirmClose). The script path is the file the editor is linked to, or null.
 */
public interface Editor extends ClosableView {

	Shell getShell();

	FileType getFileType();

	/** Records that the user opened the file into this editor. */
	void logOpenedFile(String path);

	String getScriptPath();

	void setScriptPath(String path);

	/** False once the editor's widgets are gone. */
	boolean isAlive();

	/** Whether saving writes back to the script path without asking for a file. */
	boolean isLinked();

	void setLinked(boolean linked);

	/** The text to save (taken on the calling thread). */
	String getContent() throws Exception;

	/** Writes the content to the path (from a background thread); false when nothing was written. */
	boolean saveScript(String path, String content) throws Exception;

	void reportError(String message, Exception e);

	/** Whether the text differs from what was last opened or saved. */
	boolean hasUnsavedChanges2();

	void setModified2(boolean modified);

	/** Whether the editor may close now (asks to save unsaved changes). */
	@Override
	boolean canClose();

	/** Closing the editor's tab asks first unless forced. */
	@Override
	default boolean close(boolean force) {
		// A forced close skips canClose, so unsaved changes are dropped without asking.
		return force || canClose();
	}

	default boolean isModified() {
		return hasUnsavedChanges2();
	}

	/** The title of the editor's tab: the linked file's name, else the file type's name. */
	default String getTitleName() {
		String path = getScriptPath();
		// e.g. a script path ending in report.js gives report.js; an unlinked SQL editor shows SQL
		// Query.
		return path == null ? getFileType().getName() : new File(path).getName();
	}
}
