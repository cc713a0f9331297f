/*
 * Another name for FeatureFlags that inherits its toggles; it cannot be instantiated.
 */
package t3.utils;

/** Build toggles under the name some callers use (see FeatureFlags). */
public final class FeatureToggle extends FeatureFlags {

	private FeatureToggle() {
	}
}
