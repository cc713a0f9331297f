/*
 * Applies the team combo's choice to the tree. Index 0 clears all filters; an index i above 0
 * filters to content-provider root i - 1, so index 2 selects roots.get(1). Because changing
 * filters refreshes the viewer, the expansion cache is applied again afterwards.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.resources.TreeNode;

class FilterComboListener extends SelectionAdapter {
  final BookmarkOverviewPane2 owner;

  FilterComboListener(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (owner.teamCombo.getSelectionIndex() > 0) {
      final TreeNode node =
          (TreeNode)
              owner
                  .queryContentProvider
                  .getRoots()
                  .get(owner.teamCombo.getSelectionIndex() - 1);
      owner.treeViewer.setFilters(new ViewerFilter[] {new TypeViewerFilter(this, node)});
    } else {
      owner.treeViewer.resetFilters();
    }
    owner.expandCache.restoreExpanded(owner.treeViewer);
  }
}
