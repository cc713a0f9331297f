/*
 * Starts a new NamedThread for each call. Afterwards exactly one of onDone and onError runs on the
 * owner's display thread, or neither when the owner has been disposed.
 */
package t3.eldanex.gui.stats;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;

import t3.utils.NamedThread;

/**
 * Runs a server call off the UI thread and hands its answer (or failure) back on the UI thread,
 * unless the control that asked is gone by then.
 */
public final class Background {

	private Background() {
	}

	public static <T> void run(Control owner, String name, Callable<T> work, Consumer<T> onDone, Consumer<Throwable> onError) {
		new NamedThread(() -> {
			T result = null;
			Throwable error = null;
			try {
				result = work.call();
			} catch (Throwable e) {
				error = e;
			}
			// Final copies so the lambda can capture them.
			T answer = result;
			Throwable failure = error;
			if (!owner.isDisposed()) {
				owner.getDisplay().asyncExec(() -> {
					// Checked again because the control can be disposed while the runnable waits
					// in the display's queue.
					if (owner.isDisposed()) {
						return;
					}
					if (failure != null) {
						onError.accept(failure);
					} else {
						onDone.accept(answer);
					}
				});
			}
		}, name).start();
	}
}
