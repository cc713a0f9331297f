/*
 * Hands out Builders that gather a task's settings in package-visible fields, which the Task
 * constructor then reads and copies. build() creates a TaskHandle, which links itself to its
 * parent when one is set. The manager records the task only when it has no parent, so getTasks
 * lists top-level tasks while children are reached through Task.getChildren.
 */
package t3.utils.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

/** Creates the window's progress tasks and keeps the top-level ones. */
public class TaskManager {

	/**
	 * Copy-on-write, so tasks can be built on background threads while getTasks takes a snapshot
	 * copy.
	 */
	private final List<Task> tasks = new CopyOnWriteArrayList<>();

	public TaskManager() {
	}

	public Builder newTask() {
		return new Builder(this);
	}

	/** The top-level tasks built so far. */
	public List<Task> getTasks() {
		return new ArrayList<>(tasks);
	}

	/** Describes one task; build() creates it. */
	public static final class Builder {
		private final TaskManager manager;
		/**
		 * Set by both name and title; the later call wins.
		 */
		String title;
		StyledString label;
		final List<StyledString> details = new ArrayList<>();
		Task parent;
		final Set<TaskOption> options = EnumSet.noneOf(TaskOption.class);
		ProgressMode progressMode = ProgressMode.MANUAL;
		Function<String, ?> onDone;
		Consumer<Throwable> onError;
		Function<? super Task, ?> onFinish;

		Builder(TaskManager manager) {
			this.manager = manager;
		}

		public Builder name(String name) {
			this.title = name;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder label(StyledString label) {
			this.label = label;
			return this;
		}

		/**
		 * Lines accumulate across calls; details is the same method under another name.
		 */
		public Builder description(StyledString... lines) {
			details.addAll(Arrays.asList(lines));
			return this;
		}

		public Builder details(StyledString... lines) {
			return description(lines);
		}

		public Builder parent(Task parent) {
			this.parent = parent;
			return this;
		}

		/**
		 * Options accumulate across calls, and duplicates collapse in the set.
		 */
		public Builder options(TaskOption... chosen) {
			options.addAll(Arrays.asList(chosen));
			return this;
		}

		public Builder progressMode(ProgressMode mode) {
			this.progressMode = mode;
			return this;
		}

		/** Told with the operation's description when one of the task's operations succeeds. */
		public Builder onDone(Function<String, ?> callback) {
			this.onDone = callback;
			return this;
		}

		/** Told when one of the task's operations fails. */
		public Builder onError(Consumer<Throwable> callback) {
			this.onError = callback;
			return this;
		}

		/** Told once when the task ends as done. */
		public Builder onFinish(Function<? super Task, ?> callback) {
			this.onFinish = callback;
			return this;
		}

		/**
		 * Each call builds a new task from the current settings. A reused builder therefore yields
		 * tasks that share the same parent, options and callbacks.
		 */
		public TaskHandle build() {
			TaskHandle task = new TaskHandle(this);
			if (task.getParent() == null) {
				manager.tasks.add(task);
			}
			return task;
		}
	}
}
