/*
 * Double-dispatch interface: each LicenseStatus subclass's accept calls the matching overload.
 * Callers can then branch on the licence kind without instanceof, and results come back as plain
 * Object.
 */
package t3.common.license;

import t3.common.license.account.AccountBasedLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.registered.RegisteredLicense;
import t3.common.license.trial.TrialLicense;

/** Does something for each kind of licence status. */
public interface LicenseVisitor {

	Object visit(NoLicense licence);

	Object visit(FreeLicense licence);

	Object visit(TrialLicense licence);

	Object visit(AccountBasedLicense licence);

	Object visit(RegisteredLicense licence);
}
