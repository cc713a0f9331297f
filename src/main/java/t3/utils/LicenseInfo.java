/*
 * Carries one flag, set at construction and never changed, that says whether licensed features are
 * gated.
 */
package t3.utils;

/** How this build treats licences. */
public class LicenseInfo {

	private final boolean enforced;

	public LicenseInfo(boolean enforced) {
		this.enforced = enforced;
	}

	/** Whether licensed features need a licence (always so in this program). */
	public boolean isEnforced() {
		return enforced;
	}
}
