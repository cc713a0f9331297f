/*
 * Build toggles read from a system property at each check, so a property set at run time counts
 * from the next check.
 */
package t3.utils;

/**
 * Build toggles: parts of the program a build includes, not licensed features. Each is on unless
 * the system property "eldanex.toggle.NAME" is "false".
 */
public class FeatureFlags {

	public static final Toggle TEAM_SHARING = new Toggle("TEAM_SHARING");
	public static final Toggle STARRED_ITEMS = new Toggle("STARRED_ITEMS");

	protected FeatureFlags() {
	}

	/** One build toggle. */
	public static final class Toggle {
		private final String name;

		Toggle(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}

		public boolean isEnabled() {
			// Only a case-insensitive "false" turns a toggle off; an unset property, "no" or "0"
			// leave it on.
			return !"false".equalsIgnoreCase(System.getProperty("eldanex.toggle." + name));
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
