/*
 * Abstraction over how a task gets onto the UI thread.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Runs work on the UI thread: now when called there, else waiting for the UI thread. */
public interface UiExecutor {
	void runInUi(Runnable task);
}
