/*
 * Lays out the rule editor for one field: a rule combo, a replacement value, an editable list of
 * values to pick from, and Apply, Revert and Keep as is buttons, each given a listener built with
 * this panel. setField and refresh load the widgets from the field and discard any unapplied edit.
 * Input goes through collectInput and then processInput, which checks it and stores it as pending.
 * applyChanges then asks the host to run the FieldOperation, which consumes the pending setting
 * via takeInput. The source root, or no field at all, leaves every control disabled.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.OperationHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.FieldOperation;

/**
 * Edits the masking rule of the field selected in a unit's tree: the rule, the replacement value
 * and the list of values a random rule picks from. Apply changes the field (undoable).
 */
public class DataMaskingPanel extends Composite {

	private final OperationHost host;
	private final Label fieldLabel;
	private final Combo ruleCombo;
	private final Text valueText;
	private final Text newValueText;
	private final org.eclipse.swt.widgets.List valuesList;
	private final List<Button> buttons = new ArrayList<>();
	private final Label errorLabel;
	private FieldNode field;
	/**
	 * The setting processInput accepted, waiting to be applied; null when nothing is pending.
	 * refresh, a failed check and takeInput all reset it to null.
	 */
	private FieldNode.Setting pending;

	public DataMaskingPanel(Composite parent, OperationHost host) {
		super(parent, SWT.NONE);
		this.host = host;
		setLayout(new GridLayout(3, false));
		fieldLabel = new Label(this, SWT.NONE);
		fieldLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		new Label(this, SWT.NONE).setText("Rule:");
		ruleCombo = new Combo(this, SWT.READ_ONLY);
		// Combo items follow MaskingRule ordinal order, so a selection index maps straight to a
		// rule and back (see selectedRule and refresh).
		ruleCombo.setItems(Arrays.stream(MaskingRule.values()).map(MaskingRule::getDescription).toArray(String[]::new));
		ruleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		ruleCombo.addListener(SWT.Selection, e -> updateEnabled());

		new Label(this, SWT.NONE).setText("Value:");
		valueText = new Text(this, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(this, SWT.NONE).setText("Values:");
		newValueText = new Text(this, SWT.BORDER);
		newValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Enter in the value field adds the value, as the Add button does.
		PrimaryRepeatActionListener repeat = new PrimaryRepeatActionListener(this);
		// SWT.DefaultSelection is the Enter key in a single-line Text; the plain event is wrapped
		// as a SelectionEvent so the selection listener can take it.
		newValueText.addListener(SWT.DefaultSelection, e -> repeat.widgetSelected(new org.eclipse.swt.events.SelectionEvent(e)));
		button("Add", new PrimaryActionListener(this));
		new Label(this, SWT.NONE);
		valuesList = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		// Spans two rows so the Remove and Clear buttons stack in the third column beside it, with
		// blank labels filling the first column.
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		listData.heightHint = 80;
		valuesList.setLayoutData(listData);
		button("Remove", new SecondaryActionListener(this));
		new Label(this, SWT.NONE);
		button("Clear", new TertiaryActionListener(this));

		Composite actions = new Composite(this, SWT.NONE);
		actions.setLayout(new GridLayout(3, true));
		actions.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 3, 1));
		button(actions, "Apply", new RefreshAndApplyListener(this));
		button(actions, "Revert", new RefreshActionListener(this));
		button(actions, "Keep as is", new QuaternaryActionListener(this));
		errorLabel = new Label(this, SWT.WRAP);
		errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// Starting with no field leaves every control disabled until a field is set.
		setField(null);
	}

	private void button(String text, org.eclipse.swt.events.SelectionListener listener) {
		button(this, text, listener);
	}

	private void button(Composite parent, String text, org.eclipse.swt.events.SelectionListener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		button.addSelectionListener(listener);
		buttons.add(button);
	}

	/** Shows the field's rule; the source root (or none) can't be edited. */
	public void setField(FieldNode field) {
		this.field = field;
		refresh();
	}

	public FieldNode getField() {
		return field;
	}

	/** Reloads the widgets from the field, dropping unapplied edits. */
	public void refresh() {
		boolean editable = field != null && !field.isRoot();
		fieldLabel.setText(field == null ? "Select a field to set its masking rule."
				: field.isRoot() ? "The source collection: select one of its fields." : "Field: " + field.getPath());
		// A panel that can't be edited shows the keep rule with empty values instead of reading
		// the root's setting.
		FieldNode.Setting setting = editable ? field.getSetting() : new FieldNode.Setting(MaskingRule.KEEP, "", List.of());
		// Selecting by ordinal relies on the combo order set in the constructor.
		ruleCombo.select(setting.rule().ordinal());
		valueText.setText(setting.value());
		valuesList.setItems(setting.values().toArray(new String[0]));
		newValueText.setText("");
		errorLabel.setText("");
		// Checked but unapplied input is dropped along with the widget state it came from.
		pending = null;
		ruleCombo.setEnabled(editable);
		// Every collected button, including Apply, Revert and Keep as is, follows editability;
		// updateEnabled then narrows the value widgets by rule.
		buttons.forEach(b -> b.setEnabled(editable));
		updateEnabled();
		layout(true);
	}

	private void updateEnabled() {
		boolean editable = field != null && !field.isRoot();
		MaskingRule rule = selectedRule();
		// The replacement value matters only for REPLACE and the values list only for RANDOM.
		// Choosing KEEP, for example, disables both.
		valueText.setEnabled(editable && rule == MaskingRule.REPLACE);
		newValueText.setEnabled(editable && rule == MaskingRule.RANDOM);
		valuesList.setEnabled(editable && rule == MaskingRule.RANDOM);
	}

	private MaskingRule selectedRule() {
		int index = ruleCombo.getSelectionIndex();
		// No selection (index -1) counts as KEEP.
		return index < 0 ? MaskingRule.KEEP : MaskingRule.values()[index];
	}

	/** The rule as entered. */
	public FieldNode.Setting collectInput() {
		return new FieldNode.Setting(selectedRule(), valueText.getText(), Arrays.asList(valuesList.getItems()));
	}

	/** Checks the entered rule; a good one is kept for {@link #takeInput()}, else the problem shows. */
	public boolean processInput(FieldNode.Setting input) {
		// This is the only input rejected: RANDOM with an empty list, which leaves nothing to pick
		// from. Other rules pass even when their text fields are empty.
		if (input.rule() == MaskingRule.RANDOM && input.values().isEmpty()) {
			errorLabel.setText("Add at least one value for the random rule to pick from.");
			pending = null;
			return false;
		}
		errorLabel.setText("");
		pending = input;
		return true;
	}

	/** The checked input not applied yet, or null; it is cleared. */
	public FieldNode.Setting takeInput() {
		FieldNode.Setting input = pending;
		pending = null;
		return input;
	}

	/** Applies the checked input to the field through the unit's (undoable) field operation. */
	public void applyChanges() {
		// Nothing runs without checked input; the operation reads the pending setting through
		// takeInput.
		if (pending != null) {
			host.runOperation(FieldOperation.operationId);
		}
	}

	/** Adds the typed value to the list. */
	void performPrimaryAction() {
		String value = newValueText.getText().trim();
		// Blank and duplicate values are ignored, so typing " a " twice adds "a" once. The input
		// box is cleared and refocused either way.
		if (!value.isEmpty() && valuesList.indexOf(value) < 0) {
			valuesList.add(value);
		}
		newValueText.setText("");
		newValueText.setFocus();
	}

	/** Removes the selected values. */
	void performSecondaryAction() {
		valuesList.remove(valuesList.getSelectionIndices());
	}

	/** Removes all values. */
	void performTertiaryAction() {
		valuesList.removeAll();
	}

	/** Sets the rule back to keeping the value, and applies that. */
	void performQuaternaryAction() {
		// Programmatic select fires no selection event, so updateEnabled is called directly. KEEP
		// always passes processInput, so applyChanges then runs the operation.
		ruleCombo.select(MaskingRule.KEEP.ordinal());
		updateEnabled();
		processInput(collectInput());
		applyChanges();
	}
}
