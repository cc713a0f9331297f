/*
 * Drives saving. start installs a display-wide dispose filter, save captures and writes, and stop
 * saves once more and removes the filter. start must run on the UI thread; elsewhere
 * Display.getCurrent is null and no filter is installed.
 */
package t3.utils.state;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves the state to the state folder. Once started it takes the state of every owner when a
 * top-level shell is disposed (its widgets still alive then), and writes it all on stop.
 */
public final class StateWriter {

	private final StateStore store;
	private Display display;
	private Listener shellDisposed;
	private boolean started;

	StateWriter(StateStore store) {
		this.store = store;
	}

	/** Forgets the saved state: this run starts fresh and saves anew. */
	public void reset() {
		store.clear();
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		display = Display.getCurrent();
		if (display != null) {
			shellDisposed = event -> {
				// Only top-level shells, those without a parent, trigger a capture of every node
				// before their widgets go.
				if (event.widget instanceof Shell && ((Shell) event.widget).getParent() == null) {
					store.capture();
				}
			};
			display.addFilter(SWT.Dispose, shellDisposed);
		}
	}

	/**
	 * Takes the owners' state and writes it. Called off the UI thread, owners that are widgets
	 * fail to answer and keep their last state.
	 */
	public synchronized void save() {
		if (!started) {
			return;
		}
		// Capture runs first so the written files hold the latest owner states.
		store.capture();
		store.write();
	}

	/** Writes the state a last time and stops. */
	public synchronized void stop() {
		if (!started) {
			return;
		}
		save();
		if (display != null && !display.isDisposed() && shellDisposed != null) {
			display.removeFilter(SWT.Dispose, shellDisposed);
		}
		started = false;
	}
}
