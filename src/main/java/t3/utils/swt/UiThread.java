/*
 * A single static entry point that forwards to ItemUtils.runInUi.
 */
package t3.utils.swt;

/** Runs code on the UI thread. */
public final class UiThread {
	private UiThread() {
	}

	/** Runs the task now when on the UI thread, else waits for the UI thread to run it. */
	public static void run(Runnable task) {
		ItemUtils.runInUi(task);
	}
}
