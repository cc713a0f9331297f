/*
 * Keeps its own list of tasks and rebuilds a two-column table (task text, state) from it on each
 * addTask and on a one-second timer that re-arms itself until the panel is disposed.
 */
package t3.eldanex.gui.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.tasks.Task;

/** The tasks started from the window (copies ...) with their state, refreshed every second. */
public class TaskPanel extends Composite {
	private final List<Task> tasks = new ArrayList<>();
	private final Table table;

	public TaskPanel(Composite parent) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(2, 2).applyTo(this);
		new Label(this, SWT.NONE).setText("Tasks");
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
		new TableColumn(table, SWT.NONE).setWidth(200);
		new TableColumn(table, SWT.NONE).setWidth(90);
		schedule();
	}

	private void schedule() {
		// timerExec fires once, so the callback schedules itself again; the disposed check ends
		// that chain when the panel goes away.
		getDisplay().timerExec(1000, () -> {
			if (!isDisposed()) {
				refresh();
				schedule();
			}
		});
	}

	public void addTask(Task task) {
		tasks.add(task);
		refresh();
	}

	public List<Task> getTasks() {
		// Returns a copy, so callers cannot change the list the table is built from.
		return new ArrayList<>(tasks);
	}

	public void refresh() {
		if (table.isDisposed()) {
			return;
		}
		// Every refresh clears and re-adds all rows, so the rows always follow the order in which
		// tasks were added.
		table.removeAll();
		for (Task task : tasks) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { String.valueOf(task), String.valueOf(task.getState()) });
		}
	}
}
