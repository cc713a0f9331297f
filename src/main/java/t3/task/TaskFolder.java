/*
 * A folder in the task library. Its children are found through TaskManager by the folder's id.
 * Running it runs every non-folder descendant, and opening it shows it in the Tasks tab of the
 * main window.
 */
package t3.task;

import java.util.Map;

import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ItemType;
import t3.tasks.gui.TasksTab;

/** A folder of the task library; all folders are stored together in task-folders.settings. */
public class TaskFolder extends Task {

	public TaskFolder(String name) {
		super(name);
	}

	protected TaskFolder(Map map) {
		super(map);
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.FOLDER;
	}

	/** Shows the folder in the Tasks tab. */
	@Override
	public void openEditor() {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		TasksTab tab = window == null ? null : window.openTasksTab();
		if (tab != null) {
			tab.showTask(this);
		}
	}

	/** Runs the tasks of the folder and of its sub-folders, in library order. */
	@Override
	public void run(boolean forceSync) {
		// Descendants include the contents of sub-folders, so folders themselves are skipped and
		// only the tasks inside them are run.
		for (Object o : TaskManager.getInstance().getDescendants(getId())) {
			Task task = (Task) o;
			if (!task.isFolder()) {
				task.run(forceSync);
			}
		}
	}

	@Override
	public String getSummary() {
		// Counts direct children only, folders included.
		int count = TaskManager.getInstance().getChildren(getId()).size();
		return "Folder with " + count + (count == 1 ? " item" : " items");
	}
}
