package t3.common.license.account;

import java.time.Instant;
import java.util.Set;

import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Feature;
import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/** A licence held by a user account on the licence server. */
public class AccountBasedLicense extends LicenseStatus {

	private final String account;

	public AccountBasedLicense(ProductInfo product, Set<Feature> features, Instant expires, String account) {
		super(product, features, expires);
		this.account = account;
	}

	@Override
	public LicenseType getType() {
		return LicenseType.ACCOUNT_BASED;
	}

	public String getAccount() {
		return account;
	}

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
}
