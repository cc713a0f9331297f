/*
 * Routes a caught error first to the log at error level and then to the crash file through the
 * CrashHandler singleton.
 */
package t3.common.errors.reporting;

import org.pmw.tinylog.Logger;

import t3.common.crash.handling.CrashHandler;

/** Reports uncaught errors: logs them and keeps them in the crash file. Nothing is sent. */
public final class ErrorReporter {

	public static final ErrorReporter INSTANCE = new ErrorReporter();

	private ErrorReporter() {
	}

	public static ErrorReporter getInstance() {
		return INSTANCE;
	}

	public void handleCaughtException(Throwable error) {
		Logger.error(error, "Unexpected error");
		CrashHandler.getInstance().recordCrash(error);
	}
}
