/*
 * Edits an IntelliShellScriptJob through a job tab: one script and one output folder shared by
 * every unit, and a table listing the units, one per collection. The form and the job are kept in
 * step both ways. readForm copies the script, the folder and a 1-based number into every unit, and
 * showJob fills empty form fields from the first unit and then rebuilds the table rows. Each
 * change to the unit list runs readForm before and after it. prepareRun and saveAsTask pass on
 * job.copy(), taken only after readForm and validation have both run.
 */
package t3.eldanex.gui.intellishell.script.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.intellishell.label.StyledUnitLabelProvider;
import t3.eldanex.gui.intellishell.label.TargetLabelProvider;
import t3.eldanex.gui.intellishell.label.UnitNumberLabelProvider;
import t3.eldanex.gui.intellishell.model.IntelliShellScriptJob;
import t3.eldanex.gui.intellishell.model.ScriptJobUnit;
import t3.eldanex.gui.intellishell.model.ScriptTarget;
import t3.eldanex.gui.intellishell.model.UnitRow;
import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.sqlnosql.ui.JobTab;
import t3.sqlnosql.ui.TaskNames;
import t3.task.IntelliShellScriptItem;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.export.SharedUserItem;
import t3.utils.export.imports.FileField;
import t3.utils.export.items.ExportItem;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.ExportCollection;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * The IntelliShell script job tab: one script run with mongosh on each unit's collection (bound
 * as {@code coll}), each output written to a .txt file in the output folder.
 */
public class IntelliShellScriptPanel extends JobTab {

	private IntelliShellScriptJob job;
	private final CodeEditor script;
	private final FileField folder;
	private final TableViewer units;

	IntelliShellScriptPanel(Composite parent, IntelliShellScriptJob job, String name) {
		super(parent, name);
		this.job = job;
		Label label = new Label(form, SWT.NONE);
		label.setText("Script:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		script = new CodeEditor(form, SWT.BORDER, EditorKind.JAVA_JSON, 8);
		script.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label hint = new Label(form, SWT.NONE);
		hint.setText("In the script, coll is the unit's collection and collName its name, e.g. print(coll.countDocuments())");
		hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		folder = new FileField(form, "Output folder:", FileField.Mode.FOLDER);
		Label unitsLabel = new Label(form, SWT.NONE);
		unitsLabel.setText("Collections:");
		unitsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		units = new TableViewer(form, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		units.getTable().setHeaderVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Keeps the units table about 90 pixels high at minimum.
		data.heightHint = 90;
		units.getTable().setLayoutData(data);
		column("#", 40, new UnitNumberLabelProvider());
		column("Collection", 320, new DelegatingStyledCellLabelProvider(new StyledUnitLabelProvider()));
		column("Output folder", 260, new TargetLabelProvider());
		units.setContentProvider(ArrayContentProvider.getInstance());
		button("Add collection...", this::pickSource);
		button("Remove", this::removeUnits);
		showJob();
	}

	private void column(String title, int width, org.eclipse.jface.viewers.CellLabelProvider provider) {
		TableViewerColumn column = new TableViewerColumn(units, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
	}

	/** A new script job tab (collections are added with addItem). */
	public static IntelliShellScriptPanel create(TabDocument document, ClosableTab tab) {
		// A random UUID identifies the new job.
		return new IntelliShellScriptPanel(document, new IntelliShellScriptJob(UUID.randomUUID()), "IntelliShell Script");
	}

	/** The tab of a saved script job (loadItem then names it). */
	public static IntelliShellScriptPanel create(TabDocument document, ClosableTab tab, IntelliShellScriptJob job, String name) {
		return new IntelliShellScriptPanel(document, job, name);
	}

	/** Takes the saved task's name (its job is the one the tab was created with). */
	public void loadItem(IntelliShellScriptItem item) {
		setName(item.getName());
	}

	/** Puts the focus on the script (1) or on the collections (other values). */
	public void setInitialFocus(int area) {
		if (area == 1) {
			script.setFocus();
		} else {
			units.getTable().setFocus();
		}
	}

	public IntelliShellScriptJob getJob() {
		// readForm runs first, so the returned job carries what the form shows now.
		readForm();
		return job;
	}

	/** Adds a unit for the collection or view. */
	public void addItem(ExportItem item) {
		// An item that is not already an ExportSource is wrapped as a collection source by its
		// connection id, database and collection name.
		ExportSource source = item instanceof ExportSource ? (ExportSource) item
				: new ExportCollection(item.getConnectionId(), item.getDatabaseName(), item.getCollectionName());
		// readForm before the add keeps the current edits in the existing units; the call after it
		// gives the new unit the script, folder and number as well.
		readForm();
		ScriptJobUnit unit = ScriptJobUnit.create(null, source);
		job.getUnits().add(unit);
		readForm();
		showJob();
	}

	private void pickSource() {
		SourcePickerDialog dialog = new SourcePickerDialog(getShell(), null);
		// Only a dialog that returned 0 with a source chosen adds a unit.
		if (dialog.open() == 0 && dialog.getSelectedSource() != null) {
			addItem(dialog.getSelectedSource());
		}
	}

	private void removeUnits() {
		readForm();
		for (Object row : ((IStructuredSelection) units.getSelection()).toList()) {
			// Rows are UnitRow wrappers, so each one's unit is removed. The readForm after the
			// loop renumbers the rest: removing unit 2 of 3 turns the old unit 3 into number 2.
			job.getUnits().remove(((UnitRow) row).getUnit());
		}
		readForm();
		showJob();
	}

	private void showJob() {
		List<ScriptJobUnit> list = job.getUnits();
		if (!list.isEmpty()) {
			ScriptJobUnit first = list.get(0);
			// Only empty fields are filled, so text typed in the form is never replaced; since
			// every unit shares the script and folder, the first unit's are enough.
			if (first.getScript() != null && script.getText().isEmpty()) {
				script.setText(first.getScript());
			}
			if (first.getTarget() != null && folder.getPath().isEmpty()) {
				folder.setPath(first.getTarget().getContainer().getPath());
			}
		}
		List<UnitRow> rows = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			rows.add(new UnitRow(i + 1, list.get(i)));
		}
		// The rows are rebuilt each time and numbered from 1, matching the numbers readForm gives.
		units.setInput(rows);
	}

	/** Gives every unit the script, the output folder and its number. */
	private void readForm() {
		String text = script.getText();
		String path = folder.getPath();
		List<ScriptJobUnit> list = job.getUnits();
		for (int i = 0; i < list.size(); i++) {
			ScriptJobUnit unit = list.get(i);
			unit.setScript(text);
			unit.setUnitNumber(i + 1);
			// An empty folder leaves every unit's current target as it is, so a saved job's units
			// keep theirs until a folder is chosen.
			if (!path.isEmpty()) {
				unit.setTarget(new ScriptTarget(new SharedUserItem(path)));
			}
		}
	}

	/**
	 * Returns the first problem as a message, checked in this order, or null when the job can run.
	 */
	private String validate() {
		if (job.getUnits().isEmpty()) {
			return "Add the collections to run the script on.";
		}
		if (script.getText().isBlank()) {
			return "Enter the script.";
		}
		if (folder.getPath().isEmpty()) {
			return "Choose the output folder.";
		}
		return null;
	}

	@Override
	protected Callable<List<String>> prepareRun() {
		// A failed INTELLISHELL feature check returns null before the form is read, as the
		// validation failure below also does.
		if (!FeatureGate.checkFeature(getShell(), Feature.INTELLISHELL)) {
			return null;
		}
		readForm();
		String problem = validate();
		if (problem != null) {
			print(problem);
			return null;
		}
		// The run uses a copy taken after readForm and gets this tab's isCancelled.
		IntelliShellScriptJob run = job.copy();
		return () -> run.run(this::isCancelled);
	}

	@Override
	protected void saveAsTask() {
		readForm();
		String problem = validate();
		if (problem != null) {
			print(problem);
			return;
		}
		String name = TaskNames.ask(getShell(), getName());
		// The task stores a copy of the job, and the tab is renamed only when a name was given and
		// saving succeeded.
		if (name != null && TaskNames.save(getShell(), new IntelliShellScriptItem(name, job.copy()))) {
			setName(name);
			print("Saved as task " + name + ".");
		}
	}
}
