/*
 * Records the start time, logs the version and hands control to AppLauncher.
 */
package t3.eldanex.mongodb.app;

/**
 * The application class: records the start time, logs the version and starts the GUI.
 */
public class DesktopApp {

	/** Read by AppLauncher to log how long the startup took. */
	static long startTimeMillis;

	public static void main(String[] args) {
		// Taken first, so the measured startup includes the version logging.
		startTimeMillis = System.currentTimeMillis();
		VersionLogger.logVersion();
		AppLauncher.run();
	}
}
