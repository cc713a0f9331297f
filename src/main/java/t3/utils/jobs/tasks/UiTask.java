/*
 * UI-thread half of a job, a Runnable that TaskRunner posts with asyncExec after copying in the
 * background task's error (null on success).
 */
package t3.utils.jobs.tasks;

/**
 * The part of a job that runs on the UI thread after its BackgroundTask, told of that part's
 * error (if any) through setError().
 */
public abstract class UiTask implements Runnable {

	private volatile Throwable error;

	@Override
	public abstract void run();

	public boolean hasError() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
}
