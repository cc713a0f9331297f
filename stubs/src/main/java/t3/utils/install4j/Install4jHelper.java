package t3.utils.install4j;

import org.pmw.tinylog.Logger;

/**
 * Stand-in for the install4j launcher's API. This build starts through its own main class, not
 * an install4j launcher, so there is no launcher splash screen; hideSplashScreen() notes that the
 * start is complete.
 */
public final class Install4jHelper {

	private static volatile boolean splashHidden;

	private Install4jHelper() {
	}

	public static void hideSplashScreen() {
		if (!splashHidden) {
			splashHidden = true;
			Logger.debug("Start complete; no launcher splash screen to hide");
		}
	}
}
