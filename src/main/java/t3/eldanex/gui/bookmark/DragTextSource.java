/*
 * Drag source that sends the selected queries as text: their ids joined by "_", so ids a and b
 * give "a_b". The drag is cancelled when nothing is selected or when a selected query has no id.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

import t3.eldanex.gui.store.QueryBookmark;

class DragTextSource extends DragSourceAdapter {
  final BookmarkOverviewPane2 owner;

  DragTextSource(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public void dragSetData(DragSourceEvent event) {
    final List queries = owner.getSelectedQueries();
    if (queries.isEmpty()) {
      event.doit = false;
      return;
    }
    String data = "";
    for (final QueryBookmark query : (List<QueryBookmark>) queries) {
      // One query without an id cancels the whole drag, even if earlier ids were already joined.
      if (query.getId() == null) {
        event.doit = false;
        return;
      }
      if (!data.isEmpty()) {
        data += "_";
      }
      data += query.getId().toString();
      // event.data is set again on each pass, so it ends up holding every id; nothing is set for
      // transfer types other than text.
      if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
        event.data = data;
      }
    }
  }
}
