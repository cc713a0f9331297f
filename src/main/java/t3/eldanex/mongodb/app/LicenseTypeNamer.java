/*
 * Turns a license object into a fixed label for usage logging, by double dispatch: each `visit`
 * overload forwards to a naming method that returns a constant. For example, visiting a
 * `TrialLicense` yields "TRIAL" and a `NoLicense` yields "NONE".
 */
package t3.eldanex.mongodb.app;

import t3.common.license.LicenseVisitor;
import t3.common.license.NoLicense;
import t3.common.license.account.AccountBasedLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.registered.RegisteredLicense;
import t3.common.license.trial.TrialLicense;

/**
 * Get name of license type and status for logging
 */
class LicenseTypeNamer implements LicenseVisitor {
	public String licenseStatusName(RegisteredLicense b) {
		return "REGISTERED";
	}

	public String licenseTypeName(AccountBasedLicense a) {
		return "ACCOUNT_BASED";
	}

	public String licenseStatusName(TrialLicense a) {
		return "TRIAL";
	}

	public String licenseTypeName(FreeLicense a) {
		return "FREE_LICENSE";
	}

	public String licenseTypeName(NoLicense p) { return "NONE"; }

	@Override
	public Object visit(NoLicense p) {
		return licenseTypeName(p);
	}

	@Override
	public Object visit(FreeLicense a) {
		return licenseTypeName(a);
	}

	@Override
	public Object visit(TrialLicense a) {
		return licenseStatusName(a);
	}

	@Override
	public Object visit(AccountBasedLicense a) {
		return licenseTypeName(a);
	}

	@Override
	public Object visit(RegisteredLicense b) {
		return licenseStatusName(b);
	}
}
