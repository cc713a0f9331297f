package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.ItemUtils;

/**
 * Puts both editors back to their original texts. Each editor is skipped on its own if it has been
 * disposed.
 */
class RestoreTextListener extends SelectionAdapter
{
    // object fields
    final IndexJsonSubTab
        jsonTab;
    // construction
    RestoreTextListener(IndexJsonSubTab jsonTab)
    {
        this.jsonTab =jsonTab;
    }

    /**
     * Sent when the selection occurs in the control.
     *
     * @param e an event containing information about the selection
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        if (!ItemUtils.isDisposed( jsonTab.fieldsEditor ))
            jsonTab.fieldsEditor.setText( jsonTab.originalFields );
        if (!ItemUtils.isDisposed( jsonTab.optionsEditor ))
            jsonTab.optionsEditor.setText( jsonTab.originalOptions );
    }
}
