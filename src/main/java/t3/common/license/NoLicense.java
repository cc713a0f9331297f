/*
 * Licence of type NONE with no features and no expiry. getStatus reports NONE for it, so it is
 * never valid.
 */
package t3.common.license;

import java.util.Set;

import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/** No licence: no licensed feature is on. */
public class NoLicense extends LicenseStatus {

	public NoLicense(ProductInfo product) {
		super(product, Set.of(), null);
	}

	@Override
	public LicenseType getType() {
		return LicenseType.NONE;
	}

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
}
