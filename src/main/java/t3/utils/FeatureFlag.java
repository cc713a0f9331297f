/*
 * Another name for Features that inherits its constants; it cannot be instantiated.
 */
package t3.utils;

/** Licensed features under the name some callers use (see Feature). */
public final class FeatureFlag extends Features {

	private FeatureFlag() {
	}
}
