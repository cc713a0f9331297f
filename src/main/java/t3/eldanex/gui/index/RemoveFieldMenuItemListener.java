/*
 * Context-menu handler that reaches the fields tab through the menu listener that created it, then
 * removes the selected field and refreshes, just as the remove button does.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveFieldMenuItemListener extends SelectionAdapter {
    final FieldsContextMenuListener menuListener;

    RemoveFieldMenuItemListener( FieldsContextMenuListener menuListener ) {
        this.menuListener = menuListener;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        menuListener.fieldsTab.removeSelectedField();
        menuListener.fieldsTab.refreshTab();
    }
}
