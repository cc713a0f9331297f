/*
 * Counts the graphic resources that the program's own code still holds, so that leaks show up. The
 * constructor creates the display with SWT resource tracking on, which makes the device keep an
 * allocation stack trace for each live resource. attach starts a timer chain on that display. Each
 * tick logs how many of those stack traces pass through a class under one of the given package
 * prefixes, then schedules the next tick. Clearing the shared running flag ends the chain, and
 * disposeMonitor logs one final count.
 */
package t3.utils.swt.monitor;

import java.util.Set;

import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Debug aid: makes the display with resource tracking on, and logs now and then how many
 * graphic resources (colours, fonts, images, ...) the program's own code holds, so leaks show.
 */
public class SwtResourceMonitor {
	/**
	 * One minute between counts.
	 */
	private static final int PERIOD_MS = 60_000;
	private final Display display;
	/**
	 * Class-name prefixes a stack frame must start with to count as the program's own; empty until
	 * attach, so a count taken before then is always 0.
	 */
	private Set<String> prefixes = Set.of();
	/**
	 * Read by every tick; once false, the pending tick does nothing and the chain ends.
	 */
	private boolean running;

	public SwtResourceMonitor() {
		DeviceData data = new DeviceData();
		// Tracking must be set before the Display exists; without it getDeviceData gives no
		// allocation traces to count.
		data.tracking = true;
		display = new Display(data);
	}

	public Display getDisplay() {
		return display;
	}

	/** Starts logging while the shell is open; counts resources made by classes under the prefixes. */
	public void attach(Shell shell, Set<String> packagePrefixes) {
		// The set is kept as given and read on every tick.
		prefixes = packagePrefixes;
		running = true;
		// Closing the shell only stops the timer chain; the count at exit comes from
		// disposeMonitor.
		shell.addDisposeListener(e -> stopMonitoring());
		// timerExec must run on the display's UI thread, so attach must be called there too.
		display.timerExec(PERIOD_MS, this::tick);
	}

	private void tick() {
		// The disposed check keeps the tick from touching a display that has already been torn
		// down.
		if (running && !display.isDisposed()) {
			Logger.info("SWT resources held by the program: {}", count());
			// Rescheduling from inside the tick is what makes the logging periodic; one call to
			// attach yields one chain.
			display.timerExec(PERIOD_MS, this::tick);
		}
	}

	/** The tracked resources whose allocation went through one of the prefixes. */
	private int count() {
		DeviceData info = display.getDeviceData();
		int n = 0;
		// errors holds one stack trace per tracked live resource, recorded when it was allocated.
		for (Error trace : info.errors) {
			if (trace != null && madeByProgram(trace)) {
				n++;
			}
		}
		return n;
	}

	private boolean madeByProgram(Error trace) {
		// A resource counts once even when several frames match. For example, with the prefix
		// "t3.", a trace with a frame in t3.utils.Foo counts 1.
		for (StackTraceElement frame : trace.getStackTrace()) {
			for (String prefix : prefixes) {
				if (frame.getClassName().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	public void stopMonitoring() {
		running = false;
	}

	/** Logs what is still held at the end. */
	public void disposeMonitor() {
		// The running flag is cleared first so that no further tick logs after this final count.
		stopMonitoring();
		if (!display.isDisposed()) {
			Logger.info("SWT resources still held by the program at exit: {}", count());
		}
	}
}
