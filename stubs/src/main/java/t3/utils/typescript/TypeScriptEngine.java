package t3.utils.typescript;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Stand-in for the TypeScript engine, a host engine this build does not have. It keeps the
 * engine's life cycle (start, warm-up, stop) and reports each step as done; nothing in the program
 * evaluates TypeScript through it.
 */
public final class TypeScriptEngine {

	private static final TypeScriptEngine INSTANCE = new TypeScriptEngine();

	private volatile boolean running;
	private volatile boolean warmedUp;
	private volatile int warmUpCycles;
	private volatile Throwable lastError;

	private TypeScriptEngine() {
	}

	public static TypeScriptEngine getInstance() {
		return INSTANCE;
	}

	/** Starts the engine and tells the callback whether it did. */
	public void start(Consumer<Boolean> callback) {
		running = true;
		lastError = null;
		callback.accept(true);
	}

	public void warmUpCycle() {
		if (!running) {
			lastError = new IllegalStateException("The TypeScript engine is not running");
			return;
		}
		warmUpCycles++;
	}

	public void finishWarmup() {
		warmedUp = running;
		Logger.debug("TypeScript engine stand-in warmed up after {} cycles", warmUpCycles);
	}

	/** Stops the engine and tells the callback whether it did. */
	public void stop(Consumer<Boolean> callback) {
		boolean wasRunning = running;
		running = false;
		warmedUp = false;
		callback.accept(wasRunning);
	}

	public boolean isRunning() {
		return running;
	}

	/** What went wrong last, or null. */
	public Throwable getLastError() {
		return lastError;
	}
}
