/*
 * Feature constants under another name; the protected constructor lets FeatureFlag extend it.
 */
package t3.utils;

/** Licensed features under the name some callers use (see Feature). */
public class Features {

	public static final Feature TEAM_SHARING = Feature.TEAM_SHARING;

	protected Features() {
	}
}
