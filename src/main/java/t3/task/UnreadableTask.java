/*
 * Stands in the library for a task file that failed to load and keeps its path for messages.
 * Opening or running it only shows an error naming that path, and it reports itself as not
 * runnable, so the Tasks tab limits it to deletion.
 */
package t3.task;

import java.nio.file.Path;

import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ItemType;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * A task file of the library that could not be read: listed under a name so that it can be
 * deleted; it neither opens nor runs.
 */
public class UnreadableTask extends Task {

	/**
	 * The file that could not be read; named in getSummary.
	 */
	private final Path path;

	public UnreadableTask(String name, Path path) {
		super(name);
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.UNREADABLE;
	}

	@Override
	public void openEditor() {
		tellUnreadable();
	}

	@Override
	public void run(boolean forceSync) {
		tellUnreadable();
	}

	@Override
	public boolean isRunnable() {
		return false;
	}

	private void tellUnreadable() {
		// Without a main window no message is shown and nothing happens.
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		if (window != null) {
			MessageDialogs.showError(window.getShell(), "Unreadable Task", getSummary());
		}
	}

	@Override
	public String getSummary() {
		return "The task file '" + path + "' could not be read.";
	}
}
