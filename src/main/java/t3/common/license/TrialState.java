/*
 * Reads the trial situation from a licence snapshot taken when the object is built. It forwards
 * resume and leave-trial requests to the LicenseService singleton. Because the snapshot is fixed,
 * a new instance is needed to see the licence a successful request installs.
 */
package t3.common.license;

import t3.common.license.account.LicenseService;
import t3.common.license.free.FreeLicense;
import t3.utils.FeatureGate;

/**
 * The trial as the licence in force tells it. Resuming a trial or leaving it for the free tier
 * is asked of the licence server on the user's request; the program never starts one itself.
 */
public class TrialState {

	private final LicenseStatus licence = FeatureGate.currentStatus();

	/** Whether a paused trial with days left may be resumed. */
	public boolean canResume() {
		return licence instanceof FreeLicense && ((FreeLicense) licence).getPausedTrialDays() > 0;
	}

	public boolean isRunning() {
		return licence.isTrial() && licence.isValid();
	}

	/** Days left of the running or paused trial. */
	public long getDaysLeft() {
		// A paused trial lives on a free licence, so its stored day count replaces the clock-based
		// one.
		if (licence instanceof FreeLicense) {
			return ((FreeLicense) licence).getPausedTrialDays();
		}
		return licence.isTrial() ? licence.getDaysLeft() : 0;
	}

	/** Asks the licence server to resume the trial; true when it did. */
	public boolean resume() {
		// The check avoids a server round trip when there are no paused days, since && stops at a
		// false canResume.
		return canResume() && LicenseService.getInstance().resumeTrial();
	}

	/** Asks the licence server to leave the trial for the free tier; true when it did. */
	public boolean goToFree() {
		// Only a TrialLicense answers canGoToFree with true, so every other licence returns false
		// without asking the server.
		return licence.canGoToFree() && LicenseService.getInstance().goToFree();
	}

	/** The server's message when it refused. */
	public String getLastMessage() {
		return LicenseService.getInstance().getLastMessage();
	}
}
