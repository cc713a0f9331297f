/*
 * Cell editing for the fields grid that stores each edit through the base class and then refreshes
 * the owning IndexFieldsTab.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.TableViewer;

import t3.eldanex.gui.index.editing.CellEditingSupport;

/*
 *
 * Cell editing support for the fields grid
 */
class FieldEditingSupport extends CellEditingSupport {
    final IndexFieldsTab fieldsTab;

    FieldEditingSupport( IndexFieldsTab fieldsTab, TableViewer viewer ) {
        super( viewer );
        this.fieldsTab = fieldsTab;
    }

    @Override
    protected void setValue( Object element, Object value ) {
        // Storing comes first so refreshTab sees the edited value.
        super.setValue( element, value );

        fieldsTab.refreshTab();
    }
}
