package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Logger;

import t3.utils.FeatureGate;

class VersionLogger {
	/**
	 * Logs the product name and version.
	 */
	static void logVersion() {
		// The version comes from the app info, not from the version info used for usage logging.
		Logger.info(FeatureGate.getName()
			+ " version " + FeatureGate.getAppInfo().getVersionString());
	}
}
