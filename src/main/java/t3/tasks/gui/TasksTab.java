/*
 * Shows the task library as a tree and carries out the library actions the user picks from a row
 * of buttons. refresh rebuilds the whole tree from TaskManager, sorted by custom position then
 * name, and restores open folders and the selection by task id; showTask refreshes and then
 * reveals one item. Most buttons act through withSelected on exactly one selected item, while
 * Delete works on the whole selection; each action changes the library through TaskManager and
 * then refreshes or reveals the result. A listener registered with the main window queues at most
 * one refresh at a time and is removed on dispose.
 */
package t3.tasks.gui;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.task.Schedule;
import t3.task.Task;
import t3.task.TaskManager;
import t3.task.TaskScheduling;
import t3.task.UnreadableTask;
import t3.utils.TaskValidator;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;

/**
 * The Tasks tab: the task library as a tree of folders and tasks with their kind, schedule and
 * last change; create folders, rename, move, duplicate, delete, run, edit (opens the task's tab)
 * and schedule. Follows library changes through the main window's pending-task listeners.
 */
public class TasksTab extends Composite implements TabContent<Object> {

	/**
	 * Last-change instants need a zone to be formatted; the system zone is used.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	private final Tree tree;
	private final Text summary;
	/**
	 * Kept in a field so the same instance can be removed on dispose.
	 */
	private final Runnable listener = this::refreshLater;
	/**
	 * True while a refresh is queued on the display, so a burst of library changes causes one
	 * rebuild.
	 */
	private boolean refreshQueued;

	private TasksTab(Composite parent) {
		super(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(this);
		Composite buttons = new Composite(this, SWT.NONE);
		// Twelve columns, one per button, keep them in a single row.
		GridLayoutFactory.fillDefaults().numColumns(12).applyTo(buttons);
		button(buttons, "New Task", this::newTask);
		button(buttons, "New Folder", this::newFolder);
		button(buttons, "Edit", () -> withSelected(Task::openEditor));
		button(buttons, "Run", () -> withSelected(this::run));
		button(buttons, "Schedule", () -> withSelected(t -> TaskScheduling.INSTANCE.schedule(t, getShell())));
		button(buttons, "Rename", () -> withSelected(this::rename));
		button(buttons, "Move", () -> withSelected(this::move));
		button(buttons, "Up", () -> withSelected(t -> shift(t, -1)));
		button(buttons, "Down", () -> withSelected(t -> shift(t, 1)));
		button(buttons, "Duplicate", () -> withSelected(this::duplicate));
		// Delete reads the whole selection itself instead of going through withSelected.
		button(buttons, "Delete", this::delete);
		button(buttons, "Refresh", this::refresh);

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
		// MULTI allows several items to be selected for Delete; the other actions insist on one.
		tree = new Tree(sash, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		column("Name", 260);
		column("Kind", 160);
		column("Schedule", 240);
		column("Modified", 130);
		summary = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		// The tree gets three quarters of the height, the summary one quarter.
		sash.setWeights(3, 1);
		tree.addListener(SWT.Selection, e -> showSummary());
		// Double-click or Enter opens a task's editor; for a folder this listener does nothing.
		tree.addListener(SWT.DefaultSelection, e -> withSelected(t -> {
			if (!t.isFolder()) {
				t.openEditor();
			}
		}));

		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		if (window != null) {
			window.addPendingTask(listener);
			// Removing the listener on dispose stops the window from calling into a disposed tab.
			addListener(SWT.Dispose, e -> window.removePendingTask(listener));
		}
		refresh();
	}

	public static TasksTab create(Composite parent) {
		return new TasksTab(parent);
	}

	public static TasksTab create(TabDocument doc) {
		return new TasksTab(doc);
	}

	private void column(String text, int width) {
		TreeColumn column = new TreeColumn(tree, SWT.NONE);
		column.setText(text);
		column.setWidth(width);
	}

	private static void button(Composite parent, String text, Runnable action) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.run());
	}

	// ---- tree ----

	private void refreshLater() {
		// Drops calls while a refresh is already pending or once the tab is disposed.
		if (refreshQueued || isDisposed()) {
			return;
		}
		refreshQueued = true;
		getDisplay().asyncExec(() -> {
			// Cleared before the refresh, so a change arriving during it queues another.
			refreshQueued = false;
			if (!isDisposed()) {
				refresh();
			}
		});
	}

	/** Rebuilds the tree from the library, keeping the open folders and the selection. */
	public void refresh() {
		Set<UUID> expanded = new HashSet<>();
		// Open folders and the selection are captured by id before removeAll disposes the items.
		collectExpanded(tree.getItems(), expanded);
		Set<UUID> selected = new HashSet<>();
		for (Task task : getSelectedTasks()) {
			selected.add(task.getId());
		}
		// Redraw stays off during the rebuild, and the finally turns it back on even if the
		// library throws.
		tree.setRedraw(false);
		try {
			tree.removeAll();
			for (Task task : children(null)) {
				add(null, task, expanded);
			}
			List<TreeItem> reselect = new ArrayList<>();
			// Reselects the items whose tasks still exist by id; deleted tasks simply drop out.
			findItems(tree.getItems(), selected, reselect);
			tree.setSelection(reselect.toArray(new TreeItem[0]));
		} finally {
			tree.setRedraw(true);
		}
		// The selection may have changed, so the summary is redrawn.
		showSummary();
	}

	private static List<Task> children(UUID folderId) {
		List<Task> list = new ArrayList<>();
		for (Object o : TaskManager.getInstance().getChildren(folderId)) {
			list.add((Task) o);
		}
		// Custom position first, then name ignoring case; with equal positions "alpha" comes
		// before "Beta".
		list.sort(Comparator.comparingInt(Task::getCustomPosition).thenComparing(Task::getName, String.CASE_INSENSITIVE_ORDER));
		return list;
	}

	private void add(TreeItem parent, Task task, Set<UUID> expanded) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		Schedule schedule = task.getSchedule();
		// Columns: name, kind, schedule text or empty, last change or empty.
		item.setText(new String[] { task.getName(), task.getTaskType().getDescription(),
				schedule == null ? "" : schedule.describe(),
				task.getLastModified() == null ? "" : DATE.format(task.getLastModified()) });
		// The Task is stored on the item; every lookup of selected tasks reads it back from here.
		item.setData(task);
		if (task.isFolder()) {
			for (Task child : children(task.getId())) {
				add(item, child, expanded);
			}
			// Set after the children are added, from the ids collected before the rebuild.
			item.setExpanded(expanded.contains(task.getId()));
		}
	}

	private static void collectExpanded(TreeItem[] items, Set<UUID> expanded) {
		for (TreeItem item : items) {
			if (item.getExpanded()) {
				expanded.add(((Task) item.getData()).getId());
			}
			// Collapsed items are searched too, so a subfolder keeps its state while its parent is
			// closed.
			collectExpanded(item.getItems(), expanded);
		}
	}

	private static void findItems(TreeItem[] items, Set<UUID> ids, List<TreeItem> found) {
		for (TreeItem item : items) {
			if (ids.contains(((Task) item.getData()).getId())) {
				found.add(item);
			}
			// Searches the whole tree, including collapsed branches.
			findItems(item.getItems(), ids, found);
		}
	}

	/** Selects and reveals the task (its folders opened). */
	public void showTask(Task task) {
		// Refreshing first makes sure a task just created or moved has an item.
		refresh();
		List<TreeItem> found = new ArrayList<>();
		Set<UUID> ids = new HashSet<>();
		ids.add(task.getId());
		findItems(tree.getItems(), ids, found);
		// An id not in the tree leaves it as refreshed.
		if (!found.isEmpty()) {
			TreeItem item = found.get(0);
			// Every ancestor is opened so the item can be shown.
			for (TreeItem p = item.getParentItem(); p != null; p = p.getParentItem()) {
				p.setExpanded(true);
			}
			tree.setSelection(item);
			tree.showItem(item);
			showSummary();
		}
	}

	public List<Task> getSelectedTasks() {
		List<Task> tasks = new ArrayList<>();
		for (TreeItem item : tree.getSelection()) {
			tasks.add((Task) item.getData());
		}
		return tasks;
	}

	private void showSummary() {
		List<Task> tasks = getSelectedTasks();
		// No selection clears the text; several items show a count, e.g. "3 items selected".
		if (tasks.size() != 1) {
			summary.setText(tasks.isEmpty() ? "" : tasks.size() + " items selected");
			return;
		}
		Task task = tasks.get(0);
		// Summaries are written for labels, where "&&" shows one "&".
		StringBuilder text = new StringBuilder(task.getSummary().replace("&&", "&"));
		if (task.getSchedule() != null) {
			text.append("\n\nSchedule: ").append(task.getSchedule().describe());
		}
		// Folders are not validated; each validation error of a task follows the summary after a
		// blank line.
		List<?> errors = task.isFolder() ? new ArrayList<>() : task.getValidationErrors();
		for (Object error : errors) {
			text.append("\n\n").append(error);
		}
		summary.setText(text.toString());
	}

	private void withSelected(java.util.function.Consumer<Task> action) {
		List<Task> tasks = getSelectedTasks();
		// Zero or several selected items show a hint instead of acting.
		if (tasks.size() != 1) {
			MessageDialogs.showInfo(getShell(), "Tasks", "Select one task or folder.");
			return;
		}
		action.accept(tasks.get(0));
	}

	/** The folder new items go in: the selected folder, or the selected task's folder. */
	private UUID targetFolder() {
		List<Task> tasks = getSelectedTasks();
		// With zero or several selected, new items go to the top level.
		if (tasks.size() != 1) {
			return null;
		}
		Task task = tasks.get(0);
		// E.g. a selected task inside folder F gives F's id; a selected folder gives its own id.
		return task.isFolder() ? task.getId() : task.getFolderId();
	}

	// ---- actions ----

	private void newTask() {
		// Creating a task is left to the main window's task dialog.
		ConnectionTreeActions.showTaskDialog(getShell());
	}

	private void newFolder() {
		UUID parentId = targetFolder();
		InputDialog dialog = new InputDialog(getShell(), "New Folder", "Folder name:", "",
				name -> first(TaskValidator.validateFolder(parentId, name)));
		if (dialog.open() != Window.OK) {
			return;
		}
		try {
			UUID id = TaskManager.getInstance().createFolder(parentId, dialog.getValue().trim());
			showTask(TaskManager.getInstance().findById(id));
		} catch (IOException e) {
			MessageDialogs.showError(getShell(), "New Folder", e.getMessage());
		}
	}

	private void rename(Task task) {
		// Unreadable tasks can only be deleted.
		if (task instanceof UnreadableTask) {
			MessageDialogs.showInfo(getShell(), "Rename", "An unreadable task can only be deleted.");
			return;
		}
		InputDialog dialog = new InputDialog(getShell(), "Rename", "New name:", task.getName(),
				name -> name.equals(task.getName()) ? null : first(TaskValidator.validateRename(task, name)));
		// An unchanged name renames nothing; the rename itself uses the trimmed text.
		if (dialog.open() != Window.OK || dialog.getValue().equals(task.getName())) {
			return;
		}
		try {
			TaskManager.getInstance().rename(task, dialog.getValue().trim());
			refresh();
		} catch (IOException e) {
			MessageDialogs.showError(getShell(), "Rename", e.getMessage());
		}
	}

	private void move(Task task) {
		if (task instanceof UnreadableTask) {
			MessageDialogs.showInfo(getShell(), "Move", "An unreadable task can only be deleted.");
			return;
		}
		FolderChooser chooser = new FolderChooser(getShell(), task);
		if (chooser.open() != Window.OK) {
			return;
		}
		UUID folderId = chooser.getFolderId();
		// Only for a folder moved into another folder: the target may not already hold a folder of
		// the same name, and the lookup leaves out the moved folder itself by its id.
		if (task.isFolder() && folderId != null
				&& TaskManager.getInstance().findFolderByName(folderId, task.getName(), task.getId()) != null) {
			MessageDialogs.showError(getShell(), "Move", "That folder already holds a folder named '" + task.getName() + "'.");
			return;
		}
		try {
			TaskManager.getInstance().moveTo(folderId, task, -1);
			// Reveals the item at its new place.
			showTask(task);
		} catch (IOException e) {
			MessageDialogs.showError(getShell(), "Move", e.getMessage());
		}
	}

	/** Swaps the task's position with its neighbour in its folder. */
	private void shift(Task task, int direction) {
		List<Task> siblings = children(task.getFolderId());
		// Uses the same sorted order as the tree, so Up and Down match what the user sees.
		int index = siblings.indexOf(task);
		int other = index + direction;
		// At the first or last place, or when the task is not found, nothing moves.
		if (index < 0 || other < 0 || other >= siblings.size()) {
			return;
		}
		Task neighbour = siblings.get(other);
		int position = task.getCustomPosition();
		int neighbourPosition = neighbour.getCustomPosition();
		// Equal positions would swap to no effect, leaving the name to decide the order, so the
		// task's new value is set one step away: positions 0 and 0 moving down give the task 1 and
		// the neighbour 0.
		if (position == neighbourPosition) {
			neighbourPosition = position + direction;
		}
		try {
			TaskManager.getInstance().reposition(task, neighbourPosition);
			TaskManager.getInstance().reposition(neighbour, position);
			showTask(task);
		} catch (IOException e) {
			MessageDialogs.showError(getShell(), "Move", e.getMessage());
		}
	}

	private void duplicate(Task task) {
		try {
			// Shows and selects the copy.
			showTask(TaskManager.getInstance().duplicate(task));
		} catch (IOException e) {
			MessageDialogs.showError(getShell(), "Duplicate", e.getMessage());
		}
	}

	private void delete() {
		List<Task> selected = getSelectedTasks();
		if (selected.isEmpty()) {
			return;
		}
		TaskManager manager = TaskManager.getInstance();
		List<Task> top = new ArrayList<>();
		// The confirmation and the deletion both work on the items filterTopLevel returns for the
		// selection.
		for (Object o : manager.filterTopLevel(selected)) {
			top.add((Task) o);
		}
		boolean folders = top.stream().anyMatch(Task::isFolder);
		// E.g. "Delete 'Reports' with everything in it?" or "Delete 3 items?".
		String what = top.size() == 1 ? "'" + top.get(0).getName() + "'" : top.size() + " items";
		if (!MessageDialogs.confirm(getShell(), "Delete", "Delete " + what + (folders ? " with everything in it" : "") + "?")) {
			return;
		}
		for (Task task : top) {
			try {
				manager.delete(task);
			} catch (IOException e) {
				Logger.error(e, "Delete failed");
				MessageDialogs.showError(getShell(), "Delete", "Could not delete '" + task.getName() + "': " + e.getMessage());
				// Stops at the first failure; the tree is refreshed either way, so it shows what
				// was deleted.
				break;
			}
		}
		refresh();
	}

	private void run(Task task) {
		// A task that is not runnable shows its first validation error, if it has one, and is not
		// run.
		if (!task.isFolder() && !task.isRunnable()) {
			List<?> errors = task.getValidationErrors();
			if (!errors.isEmpty()) {
				MessageDialogs.showError(getShell(), "Run Task", String.valueOf(errors.get(0)));
			}
			return;
		}
		// canExecute may still refuse; run gets false for forceSync.
		if (task.canExecute(getShell())) {
			task.run(false);
		}
	}

	/**
	 * Null for no errors, which InputDialog reads as valid.
	 */
	private static String first(List<String> errors) {
		return errors.isEmpty() ? null : errors.get(0);
	}
}
