/*
 * Wraps a task so it can be shared as a resource. Most accessors pass through to the task.
 * getContent gives the task's saved file as Base64 text: either the text the resource was built
 * from or, for a local task, the file read from disk. fromContent turns that text back into a
 * task.
 */
package app.sharing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import t3.common.lic2.CryptoUtils;
import t3.task.Task;
import t3.task.TaskManager;
import t3.utils.AppPaths;

/** A task as a shareable resource; its content is the task's saved file, Base64 coded. */
public class TaskResource extends ResourceContent {

	/**
	 * The task this resource stands for; never replaced after construction.
	 */
	private final Task task;
	/**
	 * The Base64 text this resource was read from; null for a local task, whose file is read on
	 * demand.
	 */
	private final String saved;

	public TaskResource(Task task) {
		this(task, null);
	}

	/**
	 * Private, so only fromContent supplies saved text.
	 */
	private TaskResource(Task task, String saved) {
		this.task = task;
		this.saved = saved;
	}

	/** The TASK factory: reads the task back from the saved file. */
	public static ResourceContent fromContent(String content, ResourceMetadata metadata) {
		// The Base64 text is decoded and the task is loaded from the bytes; a null task gives a
		// null resource.
		Task task = TaskManager.getInstance().loadTask(new ByteArrayInputStream(CryptoUtils.fromBase64(content)), null);
		// The text is kept, so getContent returns it without touching the disk.
		return task == null ? null : new TaskResource(task, content);
	}

	public Task getTask() {
		return task;
	}

	@Override
	public String getResourceId() {
		// The task id's string form doubles as the resource id; ContextMenuVisitor matches folder
		// entries by it.
		return task.getId().toString();
	}

	@Override
	public String getParentId() {
		// Tasks have no parent resource.
		return null;
	}

	@Override
	public String getName() {
		return task.getName();
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TASK;
	}

	@Override
	public boolean isFolder() {
		return task.isFolder();
	}

	@Override
	public Object getData() {
		return task;
	}

	@Override
	public String getSpecificType() {
		return task.getTaskType().getType();
	}

	@Override
	public String getContent() {
		// Shared content is returned as received.
		if (saved != null)
			return saved;
		try {
			// The file is looked up by task id in the tasks directory of the application paths.
			return CryptoUtils.base64(Files.readAllBytes(AppPaths.resolve("tasks", task.getId().toString())));
		} catch (IOException e) {
			// A task with no saved file gives an unchecked exception, so callers of getContent get
			// no checked exception.
			throw new UncheckedIOException("Task " + task.getName() + " is not saved", e);
		}
	}
}
