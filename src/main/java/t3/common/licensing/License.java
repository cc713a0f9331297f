/*
 * Wraps a LicenseStatus for display, passing validity and trial checks through and deriving an
 * Edition label.
 */
package t3.common.licensing;

import t3.common.license.LicenseStatus;
import t3.utils.LicenseType;

/** The licence in force as the main window shows it (title, licence dialogs). */
public class License {

	private final LicenseStatus status;

	public License(LicenseStatus status) {
		this.status = status;
	}

	public boolean isValid() {
		return status.isValid();
	}

	public boolean isTrial() {
		return status.isTrial();
	}

	public LicenseStatus getStatus() {
		return status;
	}

	public Edition getEdition() {
		// A missing product gives a null edition name, so the label falls back to the licence
		// type.
		return new Edition(status.getProduct() == null ? null : status.getProduct().getEdition(), status.getType());
	}

	/** The edition's name for display. */
	public static final class Edition {
		private final String name;
		private final LicenseType type;

		Edition(String name, LicenseType type) {
			this.name = name;
			this.type = type;
		}

		public String displayString() {
			// A non-blank edition from the licence always wins. Otherwise the type picks a fixed
			// label: a FREE licence with no edition shows Free, and ACCOUNT_BASED or REGISTERED
			// show Licensed.
			if (name != null && !name.isBlank()) {
				return name;
			}
			switch (type) {
			case NONE:
				return "(no licence)";
			case FREE:
				return "Free";
			case TRIAL:
				return "Trial";
			default:
				return "Licensed";
			}
		}
	}
}
