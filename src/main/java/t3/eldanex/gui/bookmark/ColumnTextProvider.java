/*
 * Column text for the bookmark tree: a ResourceNode whose loaded content is a non-folder query
 * shows its last-modified time formatted by the owner's formatInstant, and every other element,
 * including nodes with no content, shows an empty string.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import app.explorer.resources.ResourceNode;

class ColumnTextProvider extends ColumnLabelProvider {
  final BookmarkOverviewPane2 owner;

  ColumnTextProvider(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public String getText(Object element) {
    if (element instanceof ResourceNode) {
      final QueryBookmark query = ((ResourceNode) element).loadContent();
      if (query != null && !(query instanceof FolderBookmark)) {
        return owner.formatInstant(query.getLastModified());
      } else {
        return "";
      }
    } else {
      return "";
    }
  }
}
