/*
 * Menu listener that closes the editor view which the owner's appWindow finds for the owner's
 * editorArea.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.editor.TabFolder;

class TabCloseListener extends SelectionAdapter {

	final ShellMenu owner;
	TabCloseListener(ShellMenu owner) {
		this.owner = owner;
	}
	
	/** shut existing tabfolder */
	@Override
	public void widgetSelected(SelectionEvent e) {
		TabFolder shutThisActiveTabFolder = owner.appWindow.findEditorView(owner.editorArea);
		// When findEditorView returns null, the selection does nothing.
		if (shutThisActiveTabFolder != null) {
			shutThisActiveTabFolder.close();
		}
	}
}
