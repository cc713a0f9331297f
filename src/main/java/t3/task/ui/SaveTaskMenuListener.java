/*
 * Handles the main save item: a click on its body saves the task, while a click on its drop-down
 * arrow pops the save menu up just below the item.
 */
package t3.task.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

class SaveTaskMenuListener extends SelectionAdapter {

    final TaskToolBar owner;

    SaveTaskMenuListener(TaskToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        // SWT.ARROW arrives only for a DROP_DOWN item, and TaskToolBar gives saveItem that style
        // only when it also creates openMenu.
        if (se.detail != SWT.ARROW) {
            owner.taskController.save(true);
        } else {
            Rectangle rc = owner.saveItem.getBounds();
            // Bottom-left corner of the item in toolbar coordinates, converted next to display
            // coordinates as Menu.setLocation expects.
            Point pt = new Point(rc.x, rc.y + rc.height);
            pt = owner.saveItem.getParent().toDisplay(pt);
            owner.openMenu.setLocation(pt.x, pt.y);
            owner.openMenu.setVisible(true);
        }
    }

}
