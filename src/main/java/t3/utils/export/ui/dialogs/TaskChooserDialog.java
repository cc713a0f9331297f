/*
 * Shows a single-selection list of the saved tasks that are not folders. The list holds only tasks
 * of one ItemType, or all tasks when the type is null, sorted by name ignoring case. The tasks
 * field and the list rows are filled in the same order, so a list index is also an index into
 * tasks. OK stays disabled until a row is selected, and a double-click also confirms. After open
 * returns OK, getSelectedTask gives the chosen task.
 */
package t3.utils.export.ui.dialogs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.task.Task;
import t3.task.TaskManager;
import t3.task.ui.ItemType;

/** Lists the saved tasks of one kind to load one; OK (0) with a task chosen. */
public class TaskChooserDialog extends Dialog {

	private final ItemType type;
	/**
	 * Runs parallel to the list rows: row i shows tasks.get(i). It is filled once, in
	 * createDialogArea.
	 */
	private final List<Task> tasks = new ArrayList<>();
	private org.eclipse.swt.widgets.List list;
	private Task selectedTask;

	public TaskChooserDialog(Shell parent, ItemType type) {
		super(parent);
		this.type = type;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Load Task");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText(type == null ? "Saved tasks:" : "Saved " + type.getDescription() + " tasks:");
		list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(300, 260).applyTo(list);
		for (Object o : TaskManager.getInstance().getTasks()) {
			Task task = (Task) o;
			if (!task.isFolder() && (type == null || task.getTaskType() == type)) {
				tasks.add(task);
			}
		}
		// Sorting happens before the rows are added, so the row order and the tasks order stay the
		// same.
		tasks.sort(Comparator.comparing(Task::getName, String.CASE_INSENSITIVE_ORDER));
		for (Task task : tasks) {
			list.add(task.getName());
		}
		list.addListener(SWT.Selection, e -> getButton(IDialogConstants.OK_ID).setEnabled(list.getSelectionIndex() >= 0));
		// A double-click goes through okPressed, so it takes the same selection check as the OK
		// button.
		list.addListener(SWT.DefaultSelection, e -> okPressed());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// JFace builds the button bar after the dialog area, so the OK button can be disabled only
		// here; the Selection listener then enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected void okPressed() {
		int index = list.getSelectionIndex();
		// With no row selected, nothing is stored and the dialog stays open.
		if (index < 0) {
			return;
		}
		selectedTask = tasks.get(index);
		super.okPressed();
	}

	public Task getSelectedTask() {
		return selectedTask;
	}
}
