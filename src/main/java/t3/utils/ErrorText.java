/*
 * Builds one user-facing error line from an exception chain.
 */
package t3.utils;

/** Text for an error shown to the user. */
public final class ErrorText {

	private ErrorText() {
	}

	/**
	 * The prefix, then the deepest cause's message (or its class name when it has none).
	 */
	public static String describe(String prefix, Throwable error) {
		Throwable root = error;
		// The self-cause check stops the walk at a throwable that names itself as its cause; e.g.
		// the prefix "Save failed" over a cause saying "disk full" gives "Save failed: disk full".
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		String text = root == null ? "Unknown error" : root.getMessage() != null && !root.getMessage().isBlank() ? root.getMessage() : root.getClass().getSimpleName();
		return prefix == null || prefix.isEmpty() ? text : prefix + ": " + text;
	}
}
