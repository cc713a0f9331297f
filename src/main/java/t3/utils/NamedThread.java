/*
 * Runs a runnable on a named daemon thread that logs any unchecked throwable before rethrowing it.
 */
package t3.utils;

import org.pmw.tinylog.Logger;

/**
 * A daemon thread with a name that logs what its block throws.
 */
public class NamedThread extends Thread {

	public NamedThread(Runnable runnable, String name) {
		super(() -> {
			try {
				runnable.run();
			} catch (RuntimeException | Error e) {
				Logger.error(e, "Thread '{}' failed", Thread.currentThread().getName());
				// Rethrows so that the thread still ends with the error after it is logged.
				throw e;
			}
		}, name);
		// Made a daemon so a running thread does not keep the JVM alive at exit.
		setDaemon(true);
	}
}
