/*
 * JFace dialog that picks one or more field names and a single index type. createDialogArea builds
 * a multi-select list of the known field paths, a text box for a name not in the list, and a
 * read-only combo of IndexFieldType descriptions. okPressed copies the selection, the typed name
 * and the type into fields before the dialog closes, so getFields and getFieldType can be read
 * after open returns.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.types.IndexFieldType;

/**
 * Picks fields for the index: any of the sampled collection's fields, or a name typed in, with
 * one index type for all of them.
 */
class AddFieldsDialog extends Dialog {
	private final List<String> known;
	private org.eclipse.swt.widgets.List fieldList;
	private Text otherText;
	private Combo typeCombo;
	/**
	 * Stays empty when the dialog is cancelled.
	 */
	private final List<String> chosen = new ArrayList<>();
	/**
	 * Default type, which remains if the dialog is cancelled.
	 */
	private IndexFieldType type = IndexFieldType.ASCENDING;

	AddFieldsDialog(Shell parent, List<String> knownFields) {
		super(parent);
		this.known = knownFields;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Field(s)");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label label = new Label(area, SWT.NONE);
		// With no known fields the list is empty, but a typed field can still be added.
		label.setText(known.isEmpty() ? "No fields found in the collection's documents." : "Fields of the collection:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fieldList = new org.eclipse.swt.widgets.List(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		known.forEach(fieldList::add);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.widthHint = 320;
		listData.heightHint = 220;
		fieldList.setLayoutData(listData);
		new Label(area, SWT.NONE).setText("Other field:");
		otherText = new Text(area, SWT.BORDER);
		otherText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		otherText.setMessage("e.g. address.city");
		new Label(area, SWT.NONE).setText("Index type:");
		typeCombo = new Combo(area, SWT.READ_ONLY);
		// Combo items follow the order of IndexFieldType.values(), so a selection index maps
		// straight back to its enum constant.
		Arrays.stream(IndexFieldType.values()).map(IndexFieldType::getDescription).forEach(typeCombo::add);
		typeCombo.select(0);
		return area;
	}

	@Override
	protected void okPressed() {
		// Values are copied here because super.okPressed closes the dialog and its widgets are
		// then disposed.
		chosen.clear();
		chosen.addAll(Arrays.asList(fieldList.getSelection()));
		String other = otherText.getText().trim();
		// A typed name that is already selected in the list is not added twice; selecting city and
		// also typing city yields city once.
		if (!other.isEmpty() && !chosen.contains(other)) {
			chosen.add(other);
		}
		// max turns a -1 selection index into the first type.
		type = IndexFieldType.values()[Math.max(0, typeCombo.getSelectionIndex())];
		super.okPressed();
	}

	/** The chosen field names, in list order, then the typed one. */
	List<String> getFields() {
		return chosen;
	}

	IndexFieldType getFieldType() {
		return type;
	}
}
