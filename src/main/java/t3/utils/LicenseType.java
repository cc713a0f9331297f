/*
 * Lists licence kinds; Product treats NONE as no licence installed.
 */
package t3.utils;

/** The kind of licence in force. */
public enum LicenseType {
	NONE,
	FREE,
	TRIAL,
	REGISTERED,
	ACCOUNT_BASED
}
