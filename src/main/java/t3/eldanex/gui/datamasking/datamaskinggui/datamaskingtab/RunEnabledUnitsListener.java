/*
 * Handles the "Run enabled units" toolbar button: it asks the tab to run its enabled units, then
 * logs a usage event. The event is logged even when validation fails or the user cancels, because
 * runEnabledUnits returns nothing.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.usage.UsageLogger;

class RunEnabledUnitsListener extends SelectionAdapter {
    final DataMaskingTab dataMaskingTab;

    RunEnabledUnitsListener(DataMaskingTab dataMaskingTab) {
        this.dataMaskingTab = dataMaskingTab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dataMaskingTab.runEnabledUnits();
        UsageLogger.INSTANCE.logRunTaskUnits(
                "Data Masking Tab",
                "Run enabled units",
                false);
    }
}
