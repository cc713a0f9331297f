package t3.utils.tasks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.utils.docsview.CopyOperation;

/**
 * A unit of background work shown in the task panel: title, label, detail lines, progress, state,
 * the operations it follows and its child tasks. Built with {@link TaskManager#newTask()}.
 * Callbacks run on the thread that ends the work (callers switch to the UI thread themselves).
 */
public class Task {

	private final String title;
	private final StyledString label;
	private final List<StyledString> details;
	private final Task parent;
	private final Set<TaskOption> options;
	private final ProgressMode progressMode;
	private final Function<String, ?> onDone;
	private final Consumer<Throwable> onError;
	private final Function<? super Task, ?> onFinish;
	private final List<Task> children = new CopyOnWriteArrayList<>();
	private final List<CopyOperation> operations = new CopyOnWriteArrayList<>();

	private volatile TaskState state = TaskState.RUNNING;
	private volatile int done;
	private volatile int total;
	private volatile Throwable error;

	Task(TaskManager.Builder b) {
		this.title = b.title;
		this.label = b.label;
		this.details = new ArrayList<>(b.details);
		this.parent = b.parent;
		this.options = b.options.isEmpty() ? EnumSet.noneOf(TaskOption.class) : EnumSet.copyOf(b.options);
		this.progressMode = b.progressMode;
		this.onDone = b.onDone;
		this.onError = b.onError;
		this.onFinish = b.onFinish;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/** The title, with "done/total" when the task shows its progress there. */
	public String getTitle() {
		String text = title == null ? "" : title;
		if (options.contains(TaskOption.PROGRESS_IN_TITLE) && total > 0) {
			text += done + "/" + total;
		}
		return text;
	}

	public String getLabel() {
		return label == null ? "" : label.getString();
	}

	public Task getParent() {
		return parent;
	}

	public List<Task> getChildren() {
		return new ArrayList<>(children);
	}

	public TaskState getState() {
		return state;
	}

	public Throwable getError() {
		return error;
	}

	/** Percent done, or -1 when the progress cannot be measured. */
	public int getProgress() {
		if (state == TaskState.DONE) {
			return 100;
		}
		if (options.contains(TaskOption.INDETERMINATE_PROGRESS) || total <= 0) {
			return -1;
		}
		return (int) (100L * done / total);
	}

	public synchronized void setProgress(int done, int total) {
		this.done = done;
		this.total = total;
	}

	/** Ends the task as done (once); tells the finish callback and the parent. */
	public void finish() {
		end(TaskState.DONE, null);
	}

	/** Cancels the operations and child tasks still running. */
	public void cancel() {
		end(TaskState.CANCELLED, null);
		for (CopyOperation op : operations) {
			op.cancel();
		}
		for (Task child : children) {
			child.cancel();
		}
	}

	/** A task the user started (not part of another task). */
	public boolean isUserTask() {
		return parent == null;
	}

	public boolean isCancellable() {
		if (state != TaskState.RUNNING) {
			return false;
		}
		return operations.stream().anyMatch(op -> !op.isDone()) || children.stream().anyMatch(Task::isCancellable);
	}

	/**
	 * Follows a running copy (it is started by its owner, not here): when it ends, the done or
	 * error callback is told; a task without children ends with its last operation.
	 */
	public void addOperation(CopyOperation operation) {
		operations.add(operation);
		operation.whenDone(op -> {
			try {
				if (op.hasFailed()) {
					if (onError != null) {
						onError.accept(op.getError());
					}
				} else if (onDone != null) {
					onDone.apply(op.getDescription());
				}
			} catch (RuntimeException e) {
				Logger.error(e, "A task callback failed");
			}
			if (children.isEmpty() && operations.stream().allMatch(CopyOperation::isDone)) {
				boolean failed = operations.stream().anyMatch(CopyOperation::hasFailed);
				end(failed ? TaskState.FAILED : TaskState.DONE, failed ? op.getError() : null);
			}
		});
	}

	private void end(TaskState newState, Throwable cause) {
		synchronized (this) {
			if (state != TaskState.RUNNING) {
				return;
			}
			state = newState;
			error = cause;
		}
		if (newState == TaskState.DONE && onFinish != null) {
			try {
				onFinish.apply(this);
			} catch (RuntimeException e) {
				Logger.error(e, "A task's finish callback failed");
			}
		}
		if (parent != null) {
			parent.childEnded();
		}
	}

	private void childEnded() {
		if (progressMode != ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) {
			return;
		}
		int finished = (int) children.stream().filter(c -> c.getState().isFinished()).count();
		setProgress(finished, children.size());
		if (finished == children.size()) {
			finish();
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(getTitle());
		if (label != null) {
			b.append(b.length() > 0 ? " " : "").append(label.getString());
		}
		int progress = getProgress();
		if (options.contains(TaskOption.ADD_PROGRESS_AT_END) && progress >= 0) {
			b.append(" (").append(progress).append("%)");
		}
		return b.toString();
	}
}
