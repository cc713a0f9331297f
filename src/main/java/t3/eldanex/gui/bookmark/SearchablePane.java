/*
 * Declares what the Query Manager needs from each tree pane: menu filling, search filter state and
 * toggling, selection and delete checks, show and hide callbacks, tree refresh and a disposal
 * check.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.widgets.Menu;

import app.explorer.resources.TreeNode;
import t3.utils.panes.Pane;

/** A pane of the Query Manager: a tree of saved queries with a search filter and a context menu. */
public interface SearchablePane extends Pane {

	/** Adds the context menu entries for the selected node. */
	void addMenuItems(Menu menu, TreeNode selected);

	void updateFilter(boolean open, boolean caseSensitive);

	void hideFilterIfOpen();

	boolean isFilterOpen();

	boolean isFilterActive();

	String getSearchText();

	boolean canDelete(int selectionCount);

	void clearSelection();

	boolean hasPendingEdits();

	void onShow();

	void onHide();

	void fillMenu(Menu menu);

	void refreshTree(boolean preserveExpandState);

	boolean isDisposed();
}
