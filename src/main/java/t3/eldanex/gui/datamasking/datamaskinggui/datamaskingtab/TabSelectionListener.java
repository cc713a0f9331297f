/*
 * Keeps the tab's toolbar in step with the tab selected in the folder. On a unit tab, Remove is
 * enabled and Edit disabled; on the overview, both follow whether the unit table has a selection,
 * and Add follows whether a source connection exists. DataMaskingTab also fires this listener
 * itself after switching tabs in code.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TabSelectionListener extends SelectionAdapter {
    final DataMaskingTab dataMaskingTab;

    TabSelectionListener(DataMaskingTab dataMaskingTab) {
        this.dataMaskingTab = dataMaskingTab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        CTabItem tabItem = dataMaskingTab.tabFolder.getSelection();

        boolean canRemove = tabItem != dataMaskingTab.overviewTab;
        dataMaskingTab.removeButton.setEnabled(canRemove);

        dataMaskingTab.editButton.setEnabled(false);

        // On the overview tab, remove and edit depend on
        // whether any units are selected in the table
        if (tabItem == dataMaskingTab.overviewTab) {
            boolean canEdit = !dataMaskingTab.getSelectedUnits().isEmpty();
            dataMaskingTab.removeButton.setEnabled(canEdit);
            dataMaskingTab.editButton.setEnabled(canEdit);
            dataMaskingTab.addButton.setEnabled(dataMaskingTab.getSourceConnection() != null);

        }
        dataMaskingTab.updateState();
    }
}
