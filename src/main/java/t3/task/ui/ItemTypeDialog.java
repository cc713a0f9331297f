/*
 * Lists the creatable kinds of task in their declared order and, on OK or a double-click, records
 * the kind chosen.
 */
package t3.task.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/** Asks which kind of task to create; OK (0) with a kind chosen. */
public class ItemTypeDialog extends Dialog {

	/**
	 * The SWT List widget, imported in place of java.util.List.
	 */
	private List list;
	private ItemType selectedType;

	public ItemTypeDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("New Task");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Choose the kind of task:");
		list = new List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(260, 240).applyTo(list);
		for (ItemType type : ItemType.values()) {
			if (type.isCreatable()) {
				list.add(type.getDescription());
				// The kind is stored as named data keyed by its label, so okPressed finds it from
				// the selected item's text; this relies on the labels being distinct.
				list.setData(type.getDescription(), type);
			}
		}
		// Preselecting the first kind lets OK work without a click.
		list.select(0);
		// A double-click or Enter on an item acts as OK.
		list.addListener(SWT.DefaultSelection, e -> okPressed());
		return area;
	}

	@Override
	protected void okPressed() {
		int index = list.getSelectionIndex();
		// With nothing selected the dialog stays open.
		if (index < 0) {
			return;
		}
		selectedType = (ItemType) list.getData(list.getItem(index));
		super.okPressed();
	}

	/**
	 * Null until OK has closed the dialog.
	 */
	public ItemType getSelectedType() {
		return selectedType;
	}
}
