/*
 * Reports connect steps to a listener; every method defaults to doing nothing, so implementers
 * override only the events they need.
 */
package t3.utils.connman.events;

import t3.utils.connman.Connection;

/** Told about the steps of a connect: a progress message, then the connection or the error. */
public interface ConnectionEventCallback {
	default void onProgress(String message) {
	}

	default void onConnected(Connection connection) {
	}

	default void onFailed(Throwable error) {
	}
}
