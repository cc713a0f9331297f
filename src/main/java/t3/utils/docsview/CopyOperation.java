package t3.utils.docsview;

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

	public CopyOperation(String description, Work work) {
		this.description = description;
		this.work = work;
	}

	@Override
	public void run() {
		if (done) {
			return;
		}
		try {
			if (!cancelled) {
				work.copy(this);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			done = true;
		}
	}

	public String getDescription() {
		return description;
	}

	public void cancel() {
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
