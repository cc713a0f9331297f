/*
 * Forwards a selection of the Add unit toolbar button to DataMaskingTab.addUnit, which opens the
 * object dialog and appends the chosen units.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddUnitListener extends SelectionAdapter {
    final DataMaskingTab dataMaskingTab;

    AddUnitListener(DataMaskingTab dataMaskingTab) {
        this.dataMaskingTab = dataMaskingTab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dataMaskingTab.addUnit();
    }
}
