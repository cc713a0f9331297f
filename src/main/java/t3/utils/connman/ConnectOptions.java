/*
 * Carries one connect attempt's read-only setting and a cancel flag that can only be set, never
 * cleared.
 */
package t3.utils.connman;

/** Options of one connect attempt; the user may cancel it while it runs. */
public class ConnectOptions {
	/**
	 * Volatile, so a cancel made on one thread is seen by the thread running the attempt.
	 */
	private volatile boolean cancelled;
	private boolean readOnly;

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
