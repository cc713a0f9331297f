/*
 * Checks names in the task library against the tasks and folders TaskManager holds, and returns
 * messages to show; an empty list means the name may be used.
 */
package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import t3.task.Task;
import t3.task.TaskManager;

/** The checks of task library names; each returns the problems found (empty = valid). */
public final class TaskValidator {

	private TaskValidator() {
	}

	/** A new name for a task or folder: not blank; no other task, or folder in the same folder, with it. */
	public static List<String> validateRename(Task task, String newName) {
		List<String> errors = new ArrayList<>();
		if (StringUtils.isBlank(newName)) {
			errors.add("The name can't be empty.");
			// Returns at once, since a blank name needs no lookup.
			return errors;
		}
		TaskManager manager = TaskManager.getInstance();
		if (task.isFolder()) {
			// Folder names need only be unique among siblings. The folder's own id is excluded, so
			// keeping its current name passes.
			if (manager.findFolderByName(task.getFolderId(), newName, task.getId()) != null) {
				errors.add("A folder named '" + newName + "' already exists here.");
			}
		} else {
			// Task names are checked across the whole library, and finding the task itself is not
			// a clash.
			Task other = manager.findByName(newName);
			if (other != null && !other.equals(task)) {
				errors.add("A task named '" + newName + "' already exists.");
			}
		}
		return errors;
	}

	/** A new folder's name in its parent folder (null = top level). */
	public static List<String> validateFolder(UUID parentId, String name) {
		List<String> errors = new ArrayList<>();
		if (StringUtils.isBlank(name)) {
			// The checks are exclusive, so at most one message is returned.
			errors.add("The folder name can't be empty.");
		} else if (parentId != null && !isFolder(parentId)) {
			errors.add("The parent folder no longer exists.");
		} else if (TaskManager.getInstance().findFolderByName(parentId, name, null) != null) {
			errors.add("A folder named '" + name + "' already exists here.");
		}
		return errors;
	}

	private static boolean isFolder(UUID id) {
		Task task = TaskManager.getInstance().findById(id);
		return task != null && task.isFolder();
	}
}
