/*
 * Runs a job on a new named thread. The background task runs first, then beforeUi on that same
 * thread, then the UI task, which is posted to the display with the background error. The display
 * is captured on the calling thread: a caller on the UI thread gets its own display back, and any
 * other caller gets the default display.
 */
package t3.utils.mongo.tasks;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import t3.utils.jobs.tasks.BackgroundTask;
import t3.utils.jobs.tasks.UiTask;

/**
 * Runs a background task off the UI thread, then its UI task on the UI thread with the
 * background task's error (if any).
 */
public final class TaskRunner {

	private TaskRunner() {
	}

	/**
	 * @param background the work (may be null)
	 * @param beforeUi run off the UI thread after the work (may be null)
	 * @param ui the follow-up on the UI thread (may be null)
	 */
	public static void run(BackgroundTask background, Runnable beforeUi, UiTask ui) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		new NamedThread(() -> {
			if (background != null) {
				background.execute();
				if (background.hasError()) {
					Logger.warn(background.getError(), "Background task failed");
				}
			}
			// Runs whether or not the background task failed.
			if (beforeUi != null) {
				beforeUi.run();
			}
			if (ui != null) {
				if (background != null) {
					// Also copies null on success, so a reused UiTask does not keep an earlier
					// error.
					ui.setError(background.getError());
				}
				if (!display.isDisposed()) {
					display.asyncExec(ui);
				}
			}
		}, "Task " + (background == null ? "ui" : background.getClass().getSimpleName())).start();
	}

	public static void run(BackgroundTask background, UiTask ui) {
		run(background, null, ui);
	}
}
