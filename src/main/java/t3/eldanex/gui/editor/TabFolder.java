package t3.eldanex.gui.editor;

/** An editor's tab that can be closed from the menu. */
public interface TabFolder {

	/** Closes the editor's tab. */
	void close();
}
