/*
 * A one-shot copy job whose state is shared across threads. The pool thread runs the work, which
 * polls for cancellation and adds to the copied count, while other threads read progress, cancel,
 * and register done listeners. An exception from the work is kept as the error instead of
 * propagating. Listeners run once the job is done, whether it succeeded, failed or was skipped.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One copy (a collection, a view ...) started by the copy manager: its description, progress
 * (documents copied), outcome and cancellation. {@link #run()} does the work once.
 */
public class CopyOperation implements Runnable {

	/** The work; it reads isCancelled() and adds to the copied count. */
	@FunctionalInterface
	public interface Work {
		void copy(CopyOperation operation) throws Exception;
	}

	private final String description;
	private final Work work;
	private volatile boolean cancelled;
	private volatile boolean done;
	private volatile long copied;
	private volatile Throwable error;
	private final List<Consumer<CopyOperation>> doneListeners = new ArrayList<>();

	public CopyOperation(String description, Work work) {
		this.description = description;
		this.work = work;
	}

	@Override
	public void run() {
		// A second run does nothing.
		if (done) {
			return;
		}
		try {
			// If cancelled before starting, the work is skipped, but the job is still marked done
			// and its listeners are told.
			if (!cancelled) {
				work.copy(this);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			List<Consumer<CopyOperation>> listeners;
			// Setting done and copying the listeners under the same lock that whenDone takes means
			// a listener is either in this copy or sees done and is called directly, so none is
			// lost.
			synchronized (doneListeners) {
				done = true;
				listeners = new ArrayList<>(doneListeners);
			}
			// Listeners run on the thread that ran the work, outside the lock.
			listeners.forEach(listener -> listener.accept(this));
		}
	}

	/** Calls the listener once the work has ended (at once when it already has). */
	public void whenDone(Consumer<CopyOperation> listener) {
		synchronized (doneListeners) {
			if (!done) {
				doneListeners.add(listener);
				return;
			}
		}
		// Already done: the listener runs at once on the caller's thread, outside the lock.
		listener.accept(this);
	}

	public String getDescription() {
		return description;
	}

	public void cancel() {
		// Only a request; the work stops when it next checks isCancelled.
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isDone() {
		return done;
	}

	public boolean hasFailed() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public long getCopied() {
		return copied;
	}

	public void addCopied(long count) {
		copied += count;
	}

	@Override
	public String toString() {
		return description;
	}
}
