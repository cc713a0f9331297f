/*
 * Static helpers for server feature checks: one turns any failing check into a logged warning and
 * a fallback value, the other compares the connection's version with 3.2.
 */
package t3.eldanex.gui.compat;

import java.util.concurrent.Callable;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;

/** What a server can do, as far as its version tells. */
public final class ServerCapabilities {

	private ServerCapabilities() {
	}

	/** The check's answer, or the default when it fails (the failure is logged). */
	public static <T> T getOrDefault(Callable<T> check, T defaultValue) {
		try {
			return check.call();
		} catch (Exception e) {
			Logger.warn(e, "Server capability check failed");
			return defaultValue;
		}
	}

	/** Document validation (collection validators) came with MongoDB 3.2. */
	public static boolean supportsDocumentValidation(Connection connection, String database) {
		// A null connection answers false without asking for a version.
		return connection != null && connection.isVersionAtLeast(ServerVersion.of(3, 2));
	}
}
