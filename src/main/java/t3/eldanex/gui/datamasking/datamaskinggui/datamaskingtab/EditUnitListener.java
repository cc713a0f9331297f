/*
 * Selection listener that forwards each button press to editUnit on the tab it was created with;
 * it holds no other state.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Handler for the edit button: opens the units selected in the table. */
class EditUnitListener extends SelectionAdapter {
	final DataMaskingTab dataMaskingTab;

	EditUnitListener(DataMaskingTab dataMaskingTab) {
		this.dataMaskingTab = dataMaskingTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dataMaskingTab.editUnit();
	}
}
