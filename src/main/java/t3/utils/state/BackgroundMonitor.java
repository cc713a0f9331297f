/*
 * A single instance which, once started on the UI thread, runs a daemon thread that hands the
 * state writer's save to the SWT display every 60 seconds, beginning 60 seconds after start. A
 * second start does nothing while the monitor is running. stop ends the thread so that start can
 * run again, and all three methods synchronize on the instance.
 */
package t3.utils.state;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Saves the state every minute while the program runs, so a crash loses little. The state is
 * taken and written on the UI thread.
 */
public final class BackgroundMonitor {

	public static final BackgroundMonitor INSTANCE = new BackgroundMonitor();

	private static final long PERIOD_SECONDS = 60;

	private ScheduledExecutorService executor;

	private BackgroundMonitor() {
	}

	/** Starts the periodic save; call it on the UI thread. */
	public synchronized void start() {
		if (executor != null) {
			return;
		}
		// Display.getCurrent is null off the UI thread, so the display has to be captured here for
		// the background thread to use.
		Display display = Display.getCurrent();
		if (display == null) {
			Logger.warn("The background monitor needs the UI thread");
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "State autosave");
			// A daemon thread, so it never keeps the JVM alive at exit.
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(() -> {
			try {
				// The save itself runs on the UI thread through asyncExec. The SWTException raised
				// once the display is disposed is caught, because an exception escaping the task
				// would stop all later runs of scheduleWithFixedDelay.
				display.asyncExec(StateManager.getWriter()::save);
			} catch (org.eclipse.swt.SWTException e) {
				Logger.debug("The display is gone; no autosave");
			}
		}, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public synchronized boolean isRunning() {
		return executor != null;
	}
}
