/*
 * Creates the parent progress task on first request and returns that same task on every later
 * call. It is synchronized, so concurrent collection copies can't create two. It never reports a
 * running task of its own. While the supplier returns null, it is asked again on each request, as
 * with empty().
 */
package eldanex.gui;

import java.util.Optional;
import java.util.function.Supplier;

import t3.utils.tasks.Task;
import t3.utils.tasks.TaskHandle;

/**
 * The progress task of one database copy: built by the supplier the first time a collection or
 * view copy asks for its parent, so every copy of that database hangs under it. empty() has none.
 */
final class CopyTask implements TaskScope {
	private final Supplier<TaskHandle> factory;
	private TaskHandle task;

	CopyTask(Supplier<TaskHandle> factory) {
		this.factory = factory;
	}

	static CopyTask empty() {
		return new CopyTask(() -> null);
	}

	@Override
	public boolean hasRunningTask() {
		return false;
	}

	@Override
	public Optional<Task> getRunningTask() {
		return Optional.empty();
	}

	@Override
	public synchronized Optional<Task> getParentTask() {
		if (task == null) {
			task = factory.get();
		}
		return Optional.ofNullable(task);
	}
}
