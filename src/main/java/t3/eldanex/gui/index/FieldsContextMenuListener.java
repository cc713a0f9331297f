package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.help.HelpSupport;
import t3.utils.help.HelpTopic;
import t3.utils.gui.MenuItemWithIcon;

/*
 *
 * Listener for the context menu added to the fields grid
 */
class FieldsContextMenuListener extends MenuAdapter {
    final Menu menu;
    final IndexFieldsTab fieldsTab;

    FieldsContextMenuListener( IndexFieldsTab fieldsTab, Menu menu ) {
        this.fieldsTab = fieldsTab;
        this.menu = menu;
    }

    @Override
    public void menuShown( MenuEvent e ) {
        // Clear old menu items
        MenuItem[] oldItems = menu.getItems();
        // The items are rebuilt each time the menu is shown, so the old ones are disposed first to
        // stop them piling up.
        for ( MenuItem mi : oldItems ) {
            mi.dispose();
        }

        // Add our menu item to remove the selected field
        MenuItemWithIcon removeField = new MenuItemWithIcon( menu, SWT.NONE );
        removeField.setText( "Remove Field" );
        HelpSupport.attachHelp( removeField, HelpTopic.GENERAL_REMOVE_ITEM );

        // Disable if nothing selected
        TableItem[] selection = fieldsTab.fieldsTable.getSelection();
        // Enabled state is fixed when the menu opens. A null or empty table selection disables
        // removal.
        removeField.setEnabled( selection != null && selection.length > 0 );

        // A fresh listener is attached to each new item, because the previous item was disposed
        // along with its listener.
        removeField.addSelectionListener( new RemoveFieldMenuItemListener( this ) );
    }
}
