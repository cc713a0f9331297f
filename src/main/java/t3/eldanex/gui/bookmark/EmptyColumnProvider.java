/*
 * Column label provider that gives every element empty text; the stored owner is not read here.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class EmptyColumnProvider extends ColumnLabelProvider {
  final BookmarkOverviewPane2 owner;

  EmptyColumnProvider(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public String getText(Object element) {
    return "";
  }
}
