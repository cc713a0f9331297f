/*
 * Supplies the type column text of the fields grid by mapping each field's value to an
 * IndexFieldType and showing that type's description.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.document.DocumentField;

/*
 *
 * Label provider for the fields grid
 *
 */
class FieldTypeLabelProvider extends ColumnLabelProvider {
    final IndexFieldsTab fieldsTab;

    FieldTypeLabelProvider( IndexFieldsTab fieldsTab ) {
        this.fieldsTab = fieldsTab;
    }

    @Override
    public String getText( Object element ) {
        if ( element instanceof DocumentField )
        {
            DocumentField field = (DocumentField) element;
            Object fieldValue = field.getValue();

            IndexFieldType fieldType = IndexFieldType.fromValue(fieldValue);

            // A value with no matching type, like a row that is not a DocumentField, gives an
            // empty cell instead of null.
            if ( fieldType == null ) {
                return "";
            } else {
                return fieldType.getDescription();
            }
        } else {
            return "";
        }
    }
}
