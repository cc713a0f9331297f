/*
 * Runs a task's work on a separate daemon thread, or on the caller's thread through runNow, and
 * reports how it went. start hands the work to runNow on a new thread and may wait for it. runNow
 * turns the result or the exception into lines, logs them and queues a notification on the main
 * window's UI thread. Both find the main window's shell through mainShell, which gives null when
 * no usable window exists, so the work also runs without a UI.
 */
package t3.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.NamedThread;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;

/**
 * Runs a task's work off the UI thread and tells the outcome: the result lines are logged and,
 * with the main window up, shown in a notification.
 */
final class TaskRuns {

	private TaskRuns() {
	}

	/** Starts the work; with wait, returns when it is done (unless called on the UI thread). */
	static void start(Task task, boolean wait, Callable<List<String>> work) {
		Thread thread = new NamedThread(() -> runNow(task, work), "task " + task.getName());
		// Daemon, so a running task never keeps the program from exiting.
		thread.setDaemon(true);
		thread.start();
		Shell shell = mainShell();
		// Joining on the UI thread would freeze the window until the work ends and hold back the
		// notification that runNow queues with asyncExec, so there the call returns at once even
		// with wait.
		boolean onUiThread = shell != null && shell.getDisplay().getThread() == Thread.currentThread();
		if (wait && !onUiThread) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller to see; the work itself keeps
				// running.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Does the work on this thread and reports it; returns the result lines. */
	static List<String> runNow(Task task, Callable<List<String>> work) {
		List<String> lines;
		boolean failed = false;
		try {
			lines = work.call();
			// A null result counts as no lines.
			if (lines == null) {
				lines = new ArrayList<>();
			}
		} catch (Exception e) {
			Logger.error(e, "Task failed: " + task.getName());
			lines = new ArrayList<>();
			// The exception becomes the only line, e.g. "Failed: Connection refused"; toString is
			// used when there is no message.
			lines.add("Failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			failed = true;
		}
		for (String line : lines) {
			Logger.info("Task {}: {}", task.getName(), line);
		}
		String message = "Task '" + task.getName() + "' " + (failed ? "failed" : "finished")
				+ (lines.isEmpty() ? "." : ":\n" + String.join("\n", lines));
		// ERROR when the work threw or any line contains the lowercase word "failed"; e.g. a
		// result line "2 files failed" turns a finished run into an error notification.
		NotificationLevel level = failed || lines.stream().anyMatch(l -> l.contains("failed"))
				? NotificationLevel.ERROR : NotificationLevel.SUCCESS;
		Shell shell = mainShell();
		if (shell != null) {
			// runNow usually runs off the UI thread, so the notification is queued on the display;
			// the shell is checked again because it may close before the queued code runs.
			shell.getDisplay().asyncExec(() -> {
				if (!shell.isDisposed()) {
					NotificationCenter.INSTANCE.show(shell, level, message);
				}
			});
		}
		return lines;
	}

	/**
	 * Null when the main window, its shell, or a live shell is missing.
	 */
	static Shell mainShell() {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		Shell shell = window == null ? null : window.getShell();
		return shell == null || shell.isDisposed() ? null : shell;
	}
}
