/*
 * Licence registered to a holder, built by LicenseService from a granting answer of type
 * REGISTERED. Expiry and features behave as in LicenseStatus, and the holder is null when the
 * answer lacks one.
 */
package t3.common.license.registered;

import java.time.Instant;
import java.util.Set;

import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Feature;
import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/** A licence registered to a holder, activated by the licence server. */
public class RegisteredLicense extends LicenseStatus {

	private final String holder;

	public RegisteredLicense(ProductInfo product, Set<Feature> features, Instant expires, String holder) {
		super(product, features, expires);
		this.holder = holder;
	}

	@Override
	public LicenseType getType() {
		return LicenseType.REGISTERED;
	}

	public String getHolder() {
		return holder;
	}

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
}
