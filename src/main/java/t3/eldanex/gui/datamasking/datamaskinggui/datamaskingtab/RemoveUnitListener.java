/*
 * Selection handler that passes every press of its button to the tab's removeUnit, which does the
 * actual work.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Handler for the remove button. */
class RemoveUnitListener extends SelectionAdapter {
	/**
	 * The tab acted on, set once in the constructor.
	 */
	final DataMaskingTab dataMaskingTab;

	RemoveUnitListener(DataMaskingTab dataMaskingTab) {
		this.dataMaskingTab = dataMaskingTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dataMaskingTab.removeUnit();
	}
}
