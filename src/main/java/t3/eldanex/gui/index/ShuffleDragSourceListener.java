package t3.eldanex.gui.index;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

/*
 *
 * Listener for drag-n-drop actions that involve the fields grid
 */
class ShuffleDragSourceListener extends DragSourceAdapter {
    /**
     * dragSetData sends the selected row as text, e.g. row 2 gives "$3T_shuffle$2". With no
     * selection, SWT reports index -1.
     */
    final IndexFieldsTab fieldsTab;

    ShuffleDragSourceListener( IndexFieldsTab fieldsTab ) {
        this.fieldsTab = fieldsTab;
    }

    // Set the data for the drag-n-drop operation here
    public void dragSetData( DragSourceEvent event ) {
        // The data is the index of the selected row
        String field = String.valueOf( fieldsTab.fieldsTable.getSelectionIndex() );

        // Only supply the data as text
        if ( TextTransfer.getInstance().isSupportedType( event.dataType ) ) {
            // Format: $3T_shuffle$<row index>
            event.data = "$3T_shuffle" + "$" + field;
        }
    }
}
