/*
 * Dialog asking for a new field's name and its values, placed relative to the given field's
 * parent. OK checks the name, then splits the values text into lines and stores the name, the
 * values and the first-position flag. The getters return these after the dialog closes. Both the
 * location label and the duplicate check use the parent of the given field, in either mode.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;

/**
 * Asks for a new field: its name, the values it takes (one a line; masked documents get one of
 * them at random) and, for a child, whether it goes first.
 */
public class WizardDialog extends Dialog {

	private final FieldNode field;
	private final DialogMode mode;
	private Text nameText;
	private Text valuesText;
	private Button prependButton;
	private Label errorLabel;
	private String fieldName;
	/**
	 * Empty until OK succeeds, and replaced rather than added to on each successful OK.
	 */
	private List<String> selectedItems = new ArrayList<>();
	private boolean prepend;

	WizardDialog(Shell shell, FieldNode field, DialogMode mode) {
		super(shell);
		this.field = field;
		this.mode = mode;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(mode.getTitle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		// Shows the root's name when the parent is the root and its full path otherwise; the label
		// ends empty when the field has no parent.
		FieldNode parentField = field.getParent();
		Label where = new Label(area, SWT.NONE);
		where.setText("New field in: " + (parentField == null ? "" : parentField.isRoot() ? parentField.getName() : parentField.getPath()));
		where.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("Name:");
		nameText = new Text(area, SWT.BORDER);
		GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameData.widthHint = 300;
		nameText.setLayoutData(nameData);
		Label valuesLabel = new Label(area, SWT.NONE);
		valuesLabel.setText("Values\n(one a line):");
		valuesLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		valuesText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData valuesData = new GridData(SWT.FILL, SWT.FILL, true, true);
		valuesData.heightHint = 100;
		valuesText.setLayoutData(valuesData);
		// Only child mode gets the first-position checkbox; a blank label fills the left column so
		// it lines up under the inputs.
		if (mode == DialogMode.ADD_CHILD) {
			new Label(area, SWT.NONE);
			prependButton = new Button(area, SWT.CHECK);
			prependButton.setText("Insert as the first field");
		}
		errorLabel = new Label(area, SWT.NONE);
		errorLabel.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	@Override
	protected void okPressed() {
		// Leading and trailing spaces are trimmed before the checks and never reach the stored
		// name.
		String name = nameText.getText().trim();
		String problem = check(name);
		if (problem != null) {
			errorLabel.setText(problem);
			return;
		}
		fieldName = name;
		selectedItems = new ArrayList<>();
		// \R splits on any line break; blank lines are dropped and the rest trimmed, so " a ", an
		// empty line and "b" give [a, b].
		for (String line : valuesText.getText().split("\\R")) {
			if (!line.isBlank()) {
				selectedItems.add(line.trim());
			}
		}
		// prependButton is null in sibling mode, so prepend is always false there.
		prepend = prependButton != null && prependButton.getSelection();
		super.okPressed();
	}

	private String check(String name) {
		if (name.isEmpty()) {
			return "Please enter a field name.";
		}
		// MongoDB reads dots in field names as path separators and a leading dollar sign as an
		// operator, so such names are rejected.
		if (name.contains(".") || name.startsWith("$")) {
			return "A field name can't contain '.' or start with '$'.";
		}
		FieldNode parentField = field.getParent();
		// Duplicates are matched by exact name among the parent's children; the check is skipped
		// when there is no parent.
		if (parentField != null && parentField.getChild(name) != null) {
			return "There is a field '" + name + "' here already.";
		}
		return null;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<String> getSelectedItems() {
		return selectedItems;
	}

	public boolean isPrepend() {
		return prepend;
	}
}
