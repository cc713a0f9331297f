/*
 * On any selection event from the widget it listens to, asks the owning overview pane to collapse
 * its preview.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionOpenListener extends SelectionAdapter {
  final BookmarkOverviewPane2 owner;

  SelectionOpenListener(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.collapsePreview();
  }
}
