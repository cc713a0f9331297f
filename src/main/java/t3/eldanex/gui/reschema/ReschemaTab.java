/*
 * Edits a ReschemaConfig in a form: a list of units and, for the unit at index shown, its target,
 * filter and field changes. The widgets hold only the shown unit's target and filter. So every
 * action that moves the selection or changes the unit list first calls readForm, which stores the
 * edits into the unit being left, then updates shown and redraws through showConfig or showUnit.
 * Units come from a source picker plus a name dialog; changes are built from the kind, field and
 * argument row.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.reschema.input.UnitNameInput;
import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.task.ReschemaItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.export.imports.ConfigTab;
import t3.utils.export.imports.MongoTargetFields;
import t3.utils.export.source.ExportSource;
import t3.utils.gui.dialogs.InputDialog;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * The reschema tab: units (collections), each with field changes (rename, remove, set, convert)
 * applied to its documents, which are written to the unit's target collection.
 */
public class ReschemaTab extends ConfigTab<ReschemaConfig> {

	private final org.eclipse.swt.widgets.List unitList;
	private final MongoTargetFields target;
	private final Text filter;
	private final org.eclipse.swt.widgets.List changeList;
	private final Combo kind;
	private final Text field;
	private final Combo argument;
	/**
	 * Index into config's units of the unit in the form; -1 means none, and showConfig clamps it
	 * when the list shrinks.
	 */
	private int shown = -1;

	ReschemaTab(Composite parent, String name, ReschemaConfig config) {
		super(parent, name, config);
		unitList = list("Units:");
		unitList.addListener(SWT.Selection, e -> {
			// Saves the form into the previously shown unit before shown moves to the newly
			// selected one.
			readForm();
			shown = unitList.getSelectionIndex();
			showUnit();
		});
		target = new MongoTargetFields(form, "Target", true, true);
		filter = textField("Filter (JSON):", "");
		changeList = list("Field changes:");
		new Label(form, SWT.NONE).setText("Change:");
		Composite row = new Composite(form, SWT.NONE);
		row.setLayout(new GridLayout(5, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		kind = new Combo(row, SWT.READ_ONLY);
		// Items are added in Kind.values() order, so a combo index maps straight back to the enum
		// in selectedKind.
		for (FieldChange.Kind k : FieldChange.Kind.values()) {
			kind.add(k.getLabel());
		}
		kind.select(0);
		field = new Text(row, SWT.BORDER);
		field.setMessage("field (a.b for embedded)");
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		argument = new Combo(row, SWT.DROP_DOWN);
		argument.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Only CONVERT offers suggested type names; for other kinds the combo's list is emptied,
		// but it still takes free text.
		kind.addListener(SWT.Selection, e -> argument.setItems(selectedKind() == FieldChange.Kind.CONVERT ? FieldChange.TYPES : new String[0]));
		Button add = new Button(row, SWT.PUSH);
		add.setText("Add change");
		add.addListener(SWT.Selection, e -> addChange());
		Button remove = new Button(row, SWT.PUSH);
		remove.setText("Remove change");
		remove.addListener(SWT.Selection, e -> removeChange());
		button("Add unit...", this::pickUnit);
		button("Remove unit", this::removeUnit);
		showConfig();
	}

	private org.eclipse.swt.widgets.List list(String label) {
		Label l = new Label(form, SWT.NONE);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(form, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 70;
		list.setLayoutData(data);
		return list;
	}

	/** A new reschema tab (units are added with addUnit). */
	public static ReschemaTab create(TabDocument document, ClosableTab tab) {
		return new ReschemaTab(document, "Reschema", new ReschemaConfig());
	}

	/** The tab of a saved reschema task (loadItem shows it). */
	public static ReschemaTab create(TabDocument document, ClosableTab tab, String name) {
		return new ReschemaTab(document, name, new ReschemaConfig());
	}

	public void loadItem(ReschemaItem item) {
		TaskConfig saved = item.getReschemaConfig();
		// The tab edits a copy, so edits here do not touch the config held by the item; anything
		// that is not a ReschemaConfig gives an empty config.
		config = saved instanceof ReschemaConfig ? ((ReschemaConfig) saved).copy() : new ReschemaConfig();
		setName(item.getName());
		shown = config.getUnits().isEmpty() ? -1 : 0;
		showConfig();
	}

	/** Adds the unit under the name and shows it. */
	public void addUnit(String name, ReschemaUnit unit) {
		readForm();
		unit.setName(name);
		config.getUnits().add(unit);
		shown = config.getUnits().size() - 1;
		showConfig();
	}

	private void pickUnit() {
		SourcePickerDialog picker = new SourcePickerDialog(getShell(), null);
		if (picker.open() != 0 || picker.getSelectedSource() == null) {
			return;
		}
		ExportSource source = picker.getSelectedSource();
		List<String> names = new ArrayList<>();
		config.getUnits().forEach(u -> names.add(u.getName()));
		// The current unit names are passed in so the dialog rejects a duplicate name.
		UnitNameInput input = new UnitNameInput("Add new reschema unit", false, true, true, new UnitNameValidator(names));
		if (new InputDialog(getShell(), input).open() == 0) {
			// A new unit's target is the source collection name with "_reschema" appended in the
			// same database, e.g. orders becomes orders_reschema.
			addUnit(input.getValue(), new ReschemaUnit(source.getConnectionId(), source.getDatabaseName(), source.getCollectionName()));
		}
	}

	private void removeUnit() {
		readForm();
		if (shown >= 0) {
			config.getUnits().remove(shown);
			// After a removal the first remaining unit is shown, or none when the list is empty.
			shown = config.getUnits().isEmpty() ? -1 : 0;
			showConfig();
		}
	}

	private FieldChange.Kind selectedKind() {
		// A selection index of -1 (nothing selected) falls back to the first kind.
		return FieldChange.Kind.values()[Math.max(0, kind.getSelectionIndex())];
	}

	private void addChange() {
		if (shown < 0) {
			print("Add a unit first.");
			return;
		}
		FieldChange change = new FieldChange(selectedKind(), field.getText().trim(), argument.getText().trim());
		String problem = change.validate();
		if (problem != null) {
			print(problem);
			return;
		}
		readForm();
		config.getUnits().get(shown).getChanges().add(change);
		field.setText("");
		argument.setText("");
		showUnit();
	}

	private void removeChange() {
		// showUnit lists the changes in the unit's own list order, so the selected row index is
		// also the index to remove.
		int index = changeList.getSelectionIndex();
		if (shown >= 0 && index >= 0) {
			readForm();
			config.getUnits().get(shown).getChanges().remove(index);
			showUnit();
		}
	}

	@Override
	protected void showConfig() {
		unitList.removeAll();
		for (ReschemaUnit unit : config.getUnits()) {
			unitList.add(unit.toString());
		}
		// Keeps shown in range after the unit list got shorter, e.g. shown 3 with 2 units becomes
		// 1.
		if (shown >= config.getUnits().size()) {
			shown = config.getUnits().size() - 1;
		}
		if (shown >= 0) {
			unitList.select(shown);
		}
		showUnit();
	}

	private void showUnit() {
		changeList.removeAll();
		// With no unit shown the change list is emptied, but the target and filter fields keep
		// their old text.
		if (shown < 0) {
			return;
		}
		ReschemaUnit unit = config.getUnits().get(shown);
		target.set(unit.getTarget());
		filter.setText(unit.getFilter());
		for (FieldChange change : unit.getChanges()) {
			changeList.add(change.toString());
		}
	}

	@Override
	protected void readForm() {
		if (shown < 0 || shown >= config.getUnits().size()) {
			return;
		}
		ReschemaUnit unit = config.getUnits().get(shown);
		unit.getTarget().copyFrom(target.get());
		unit.setFilter(filter.getText().trim());
		// The unit's list label includes the target, so it is refreshed after the target is copied
		// in.
		unitList.setItem(shown, unit.toString());
	}

	@Override
	protected Task newTask(String name, ReschemaConfig config) {
		return new ReschemaItem(name, config);
	}
}
