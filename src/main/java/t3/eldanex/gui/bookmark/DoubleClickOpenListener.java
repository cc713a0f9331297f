/*
 * On any mouse double-click on the control it is attached to, asks the owning overview pane to
 * collapse its preview.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickOpenListener extends MouseAdapter {
  final BookmarkOverviewPane2 owner;

  DoubleClickOpenListener(BookmarkOverviewPane2 owner) {
    this.owner = owner;
  }

  @Override
  public void mouseDoubleClick(MouseEvent e) {
    owner.collapsePreview();
  }
}
