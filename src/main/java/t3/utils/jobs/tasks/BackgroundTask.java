/*
 * Worker-thread half of a job: execute() runs the work and stores any Throwable, and TaskRunner
 * then passes it to the job's UiTask.
 */
package t3.utils.jobs.tasks;

/**
 * The part of a job that runs off the UI thread. execute() runs doInBackground() and keeps what
 * it throws; the runner hands that error to the job's UiTask.
 */
public abstract class BackgroundTask {

	private volatile Throwable error;

	public abstract void doInBackground() throws Exception;

	/** Runs doInBackground(); true when it ended without an error. */
	public final boolean execute() {
		try {
			doInBackground();
			return true;
		} catch (Throwable e) {
			error = e;
			return false;
		}
	}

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
