/*
 * A SubTabFolder with the shared tab look from ItemUtils.setupFolder. It selects the first tab
 * added, so the folder never starts with no tab shown.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.widgets.SubTabFolder;

/** A tab folder whose tabs are added with their content; the first tab added is selected. */
public class TabPanel extends SubTabFolder {

	public TabPanel(Composite parent, boolean border) {
		super(parent, border);
		ItemUtils.setupFolder(this);
	}

	@Override
	public CTabItem addTab(String title, String toolTip, Control control) {
		CTabItem item = super.addTab(title, toolTip, control);
		// The index is negative only while nothing is selected, so tabs added later leave the
		// selection as it is.
		if (getSelectionIndex() < 0) {
			setSelection(item);
		}
		return item;
	}
}
