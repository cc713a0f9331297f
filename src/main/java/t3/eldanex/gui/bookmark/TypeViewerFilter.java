/*
 * Tree filter for one chosen root. The root ExplorerNode itself passes, and every other element
 * passes only when the pane, reached through the listener's owner, reports it within that root.
 */
package t3.eldanex.gui.bookmark;

import java.util.Objects;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.TreeNode;

class TypeViewerFilter extends ViewerFilter {
  final TreeNode folder;
  final FilterComboListener parent;

  TypeViewerFilter(FilterComboListener parent, TreeNode node) {
    this.parent = parent;
    this.folder = node;
  }

  public boolean select(Viewer viewer, Object parentElement, Object element) {
    if (element instanceof ExplorerNode && Objects.equals(folder, element)) {
      // First folder to be shown
      return true;
    }
    return parent.owner.isWithinFolder(folder, (TreeNode) element);
  }
}
