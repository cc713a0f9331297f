/*
 * Combines an application name with an optional edition; a null or blank edition counts as unset
 * and is left out of the full name.
 */
package t3.utils;

/** The product and the edition a licence names; no edition until a licence names one. */
public class ProductInfo {

	private final String appName;
	private final String edition;

	public ProductInfo(String appName, String edition) {
		this.appName = appName;
		this.edition = edition;
	}

	/** The edition, or null when unset. */
	public String getEdition() {
		return edition;
	}

	/** The name with the edition, e.g. "Tool Enterprise". */
	public String getFullAppName() {
		// Example: name "App" with edition "Pro" gives "App Pro", and a blank edition gives just
		// "App".
		return edition == null || edition.isBlank() ? appName : appName + " " + edition;
	}

	public boolean isUnset() {
		return edition == null || edition.isBlank();
	}
}
