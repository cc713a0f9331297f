/*
 * Time-limited trial licence. It is the only kind that answers isTrial and canGoToFree with true,
 * which lets TrialState count its days and offer to leave it for the free tier.
 */
package t3.common.license.trial;

import java.time.Instant;
import java.util.Set;

import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Feature;
import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/** A trial the licence server granted, until its end. */
public class TrialLicense extends LicenseStatus {

	public TrialLicense(ProductInfo product, Set<Feature> features, Instant expires) {
		super(product, features, expires);
	}

	@Override
	public LicenseType getType() {
		return LicenseType.TRIAL;
	}

	@Override
	public boolean isTrial() {
		return true;
	}

	@Override
	public boolean canGoToFree() {
		return true;
	}

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
}
