/*
 * Works as a NodeVisitor. The caller passes the clicked node in, and the matching visit method
 * appends push items and separators to the given menu. Top-level nodes get New entries and, when
 * collapsing is possible, an expand/collapse entry. Saved items get open, edit, rename, duplicate
 * and delete entries. Connection, task and resource folder nodes add nothing, and every action
 * calls back into the pane.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.explorer.resources.LocalResourcesNode;
import app.explorer.resources.MongoConnectionNode;
import app.explorer.resources.MongoConnectionsFolder;
import app.explorer.resources.NodeVisitor;
import app.explorer.resources.QueriesNode;
import app.explorer.resources.ResourceFolderNode;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.SqlConnectionNode;
import app.explorer.resources.SqlConnectionsFolder;
import app.explorer.resources.TaskNode;
import app.explorer.resources.TreeNode;
import app.share.access.SharingWizard2;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.gui.dialogs.WizardDialog;
import t3.utils.manager.bookmark.common.dialogs.QueryEditDialog;

/** Fills the Query Manager's context menu for the node that was right-clicked. */
class ContextMenuVisitor implements NodeVisitor {

	private final BookmarkOverviewPane2 pane;
	private final Menu menu;
	/**
	 * When false, neither the expand/collapse entry nor its separator is added.
	 */
	private final boolean canCollapse;
	private final SelectionState selection;

	ContextMenuVisitor(BookmarkOverviewPane2 pane, Menu menu, boolean canCollapse, SelectionState selection) {
		this.pane = pane;
		this.menu = menu;
		this.canCollapse = canCollapse;
		this.selection = selection;
	}

	/**
	 * Wraps an action as a push item that runs it on selection; the item is returned so callers
	 * can disable it.
	 */
	private MenuItem item(String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	private void separator() {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	private void newItems(TreeNode node) {
		item("New &query...", () -> pane.addNode(node)).setEnabled(selection.singleSelection);
		// The folder dialog reports back through a callback, and the new folder is selected only
		// when it was created.
		item("New &folder...", () -> BookmarkStore.showNewFolderDialog(node, pane.getTree().getShell(), (ok, folder) -> {
			if (ok)
				pane.selectDataItem(folder);
		})).setEnabled(selection.singleSelection);
	}

	private void top(TreeNode node) {
		newItems(node);
		if (canCollapse) {
			separator();
			pane.addExpandCollapseItem(node, menu);
		}
	}

	@Override
	public void visit(LocalResourcesNode node) {
		top(node);
	}

	@Override
	public void visit(SharedFolderNode node) {
		top(node);
		item("&Manage Access...", () -> new WizardDialog(pane.getTree().getShell(), new SharingWizard2(node.getSharedFolder()), true, false).open());
	}

	@Override
	public void visit(QueriesNode node) {
		top(node);
	}

	@Override
	public void visit(ResourceNode node) {
		// Nodes with no loadable content get no entries at all.
		QueryBookmark bookmark = node.loadContent();
		if (bookmark == null)
			return;
		boolean single = selection.singleSelection;
		if (bookmark.isFolder()) {
			newItems(node);
		} else {
			item("&Open...", () -> new OpenBookmarkDialog(ConnectionTreeActions.getInstance().getShell(), bookmark).open())
					.setEnabled(single);
			item("&Edit...", () -> pane.handleEdit(node)).setEnabled(single);
		}
		// The bookmark is reselected after the dialog closes, whether or not it was renamed.
		item("&Rename...", () -> {
			new QueryEditDialog(pane.getTree().getShell(), bookmark).open();
			pane.selectDataItem(bookmark);
		}).setEnabled(single);
		separator();
		// Duplicate and Delete stay enabled for a multiple selection, unlike the single-item
		// entries above.
		item("D&uplicate", pane::duplicateSelected);
		item("&Delete", () -> {
			pane.deleteSelected();
			// After deleting, the selection moves to the root instead of staying on the removed
			// nodes.
			pane.selectRoot();
		});
		// Only folders get this entry, so query items never show expand or collapse.
		if (bookmark.isFolder() && canCollapse) {
			separator();
			pane.addExpandCollapseItem(node, menu);
		}
	}

	@Override
	public void visit(MongoConnectionsFolder node) {
	}

	@Override
	public void visit(SqlConnectionsFolder node) {
	}

	@Override
	public void visit(TaskNode node) {
	}

	@Override
	public void visit(MongoConnectionNode node) {
	}

	@Override
	public void visit(SqlConnectionNode node) {
	}

	@Override
	public void visit(ResourceFolderNode node) {
	}
}
