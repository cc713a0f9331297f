/*
 * Free-tier licence with no expiry, so once granted it stays VALID. It also carries the paused
 * trial days that TrialState offers to resume.
 */
package t3.common.license.free;

import java.util.Set;

import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Feature;
import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/** The free tier the licence server granted; it may hold a paused trial's remaining days. */
public class FreeLicense extends LicenseStatus {

	/**
	 * Zero means no paused trial. The value is taken from the server's answer as given.
	 */
	private final int pausedTrialDays;

	public FreeLicense(ProductInfo product, Set<Feature> features, int pausedTrialDays) {
		super(product, features, null);
		this.pausedTrialDays = pausedTrialDays;
	}

	@Override
	public LicenseType getType() {
		return LicenseType.FREE;
	}

	/** Days of a paused trial that may be resumed, 0 for none. */
	public int getPausedTrialDays() {
		return pausedTrialDays;
	}

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
}
