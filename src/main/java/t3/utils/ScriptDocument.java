/*
 * Lets an editor tab receive file contents. openFile reads the file through ScriptFiles, hands the
 * Base64 text to openScript, and links the tab to the file only after openScript accepts it.
 */
package t3.utils;

/**
 * An editor tab that files are opened into (ConnectionTreeActions.openFiles/openPath): the file's
 * bytes reach {@link #openScript} Base64-encoded, as ScriptFiles.loadScript gives them.
 */
public interface ScriptDocument extends Editor {

	/** What the document holds (the title of its error dialogs). */
	default DocumentType getType() {
		// Any file type other than SQL and JSON counts as a script.
		switch (getFileType()) {
		case SQL:
			return DocumentType.SQL;
		case JSON:
			return DocumentType.JSON;
		default:
			return DocumentType.SCRIPT;
		}
	}

	/** Shows the script; content is the file's bytes in Base64 (ScriptFiles.readScriptContent decodes it). */
	boolean openScript(String path, String content) throws Exception;

	/** Reads the file and shows it; throws when it cannot be read. */
	default void openFile(String path) throws Exception {
		// A false return means the editor refused the content because it is closed, and the tab is
		// left unlinked.
		if (!openScript(path, ScriptFiles.loadScript(path))) {
			throw new IllegalStateException("The editor is closed");
		}
		setLinked(true);
	}
}
