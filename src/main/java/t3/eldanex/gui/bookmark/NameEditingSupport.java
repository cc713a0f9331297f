/*
 * Plugs into a tree viewer column so that only nodes whose content is a BookmarkFolder can be
 * edited. The editor starts with the current name. On commit, a renamed copy is stored and the
 * panel is asked to redraw.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

import app.explorer.resources.ResourceNode;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.QueryBookmark;

/** In-place renaming (F2) of the folders in a FolderTreePanel. */
class NameEditingSupport extends EditingSupport {

	private final FolderTreePanel panel;
	private final TreeViewer viewer;

	NameEditingSupport(FolderTreePanel panel, TreeViewer viewer) {
		super(viewer);
		this.panel = panel;
		this.viewer = viewer;
	}

	private static BookmarkFolder folderOf(Object element) {
		// loadContent is read again on every check, so whether a node can be edited follows its
		// current content.
		if (element instanceof ResourceNode node && node.loadContent() instanceof BookmarkFolder folder)
			return folder;
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		return folderOf(element) != null;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// A new text editor on the viewer's tree is made for each edit.
		return new TextCellEditor(viewer.getTree());
	}

	@Override
	protected Object getValue(Object element) {
		BookmarkFolder folder = folderOf(element);
		return folder == null ? "" : folder.getName();
	}

	/** Empty names and names used by another folder of the same parent are refused. */
	@Override
	protected void setValue(Object element, Object value) {
		BookmarkFolder folder = folderOf(element);
		// Whitespace is trimmed before comparing, so "  Reports " entered for a folder named
		// Reports changes nothing.
		String name = value == null ? "" : value.toString().trim();
		if (folder == null || name.equals(folder.getName()))
			return;
		// The folder's own id is passed, so its current name does not count as a clash with
		// itself.
		String problem = folder.getStore().checkName(name, folder.getFolderId(), folder.getId());
		if (problem != null) {
			MessageDialog.openError(viewer.getTree().getShell(), "Invalid folder name", problem);
			return;
		}
		// The rename goes through a copy handed to replaceItem, with the context carried over,
		// rather than by changing the stored folder.
		QueryBookmark renamed = folder.copy();
		renamed.setContext(folder.getContext());
		renamed.setName(name);
		folder.getStore().replaceItem(folder, renamed);
		panel.refreshTree();
	}
}
