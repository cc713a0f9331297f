/*
 * A static stack guarded by the class lock: add pushes onto the head, and runAll pops from it
 * until it is empty, taking each hook out before running it.
 */
package t3.utils.lifecycle;

import java.util.ArrayDeque;
import java.util.Deque;

import org.pmw.tinylog.Logger;

/** Work to do when the program ends; runAll() runs each hook once, the latest added first. */
public final class ShutdownHooks {

	private static final Deque<Runnable> HOOKS = new ArrayDeque<>();

	private ShutdownHooks() {
	}

	public static synchronized void add(Runnable hook) {
		HOOKS.push(hook);
	}

	public static void runAll() {
		Runnable hook;
		while ((hook = next()) != null) {
			try {
				// Runs without holding the lock, so a hook may add another, which then runs next;
				// a RuntimeException is logged and the remaining hooks still run.
				hook.run();
			} catch (RuntimeException e) {
				Logger.error(e, "A shutdown hook failed");
			}
		}
	}

	private static synchronized Runnable next() {
		return HOOKS.poll();
	}
}
