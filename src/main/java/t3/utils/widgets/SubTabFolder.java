/*
 * Holds sub-tabs in a CTabFolder. addTab makes a CTabItem at the end, moves the given control into
 * the folder when needed and attaches it to the item. selectTab finds a tab by the identity of its
 * control. The two-argument addTab and createTab both pass through to the three-argument form with
 * no tool tip.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A folder of sub-tabs inside a tab (fields/options/JSON of the index editor, results/explain
 * of the SQL tab ...). Each tab shows a control created in this folder.
 */
public class SubTabFolder extends CTabFolder {

	public SubTabFolder(Composite parent, boolean border) {
		// FLAT is always set; BORDER is added only when asked for.
		super(parent, border ? SWT.BORDER | SWT.FLAT : SWT.FLAT);
	}

	/** A new tab at the end showing the control. */
	public CTabItem addTab(String title, Control control) {
		return addTab(title, null, control);
	}

	public CTabItem addTab(String title, String toolTip, Control control) {
		CTabItem item = new CTabItem(this, SWT.NONE);
		item.setText(title);
		item.setToolTipText(toolTip);
		if (control != null) {
			// A tab item can only show a control whose parent is the folder, so a control built
			// elsewhere is moved here first.
			if (control.getParent() != this) {
				control.setParent(this);
			}
			item.setControl(control);
		}
		return item;
	}

	public CTabItem createTab(String title, Control control) {
		return addTab(title, control);
	}

	/** Selects the tab showing the control. */
	public void selectTab(Control control) {
		// Controls are compared by identity. When no tab shows the control, the selection is left
		// as it is. A null control selects the first tab that has none.
		for (CTabItem item : getItems()) {
			if (item.getControl() == control) {
				setSelection(item);
				return;
			}
		}
	}
}
