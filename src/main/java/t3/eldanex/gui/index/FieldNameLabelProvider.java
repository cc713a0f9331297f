/*
 * Supplies the text for the field-name column of the indexed-fields table.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.DocumentField;

class FieldNameLabelProvider extends ColumnLabelProvider {

    final IndexFieldsTab owner;
    FieldNameLabelProvider(IndexFieldsTab owner1) {
        super();
        owner = owner1;
    }
    
    @Override
    public String getText(Object element) {
        // Rows whose data is not a DocumentField show an empty cell, so the cast below only runs
        // on field rows.
        if (element instanceof DocumentField) {
            return ((DocumentField) element).getName();
        } else {
            return "";
        }
    }
}
