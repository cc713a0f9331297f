/*
 * Version subtype for MongoDB servers. It adds factories, parsing through Version's shared part
 * reader, a short display form and the fixed list of versions offered for manual choice.
 */
package t3.utils.connman.version;

/**
 * A MongoDB server version, used for feature checks (Connection.supports, isVersionAtLeast).
 */
public class ServerVersion extends Version {

	public ServerVersion(int major, int minor, int patch) {
		super(major, minor, patch);
	}

	public static ServerVersion of(int major, int minor) {
		return new ServerVersion(major, minor, 0);
	}

	public static ServerVersion of(int major, int minor, int patch) {
		return new ServerVersion(major, minor, patch);
	}

	/** "4.4.1" (buildInfo's version) to a ServerVersion; null when it holds no number. */
	public static ServerVersion parse(String text) {
		// Reuses Version.parts, so "5.0.0-rc1" becomes 5.0.0, and text without a leading number
		// gives null.
		int[] parts = text == null ? null : parts(text);
		return parts == null ? null : new ServerVersion(parts[0], parts[1], parts[2]);
	}

	/** "3.4" (the patch only when not 0, "3.4.1"). */
	public String toVersionString() {
		// 3.4.0 prints as 3.4 and 3.4.1 as 3.4.1; the minor part is always shown.
		return getPatch() == 0 ? getMajor() + "." + getMinor() : toString();
	}

	/** The versions a user may pick when the server does not tell its own. */
	public static ServerVersion[] known() {
		// A new array is built on every call, listed from oldest to newest, so a caller may sort
		// or change it without affecting others.
		return new ServerVersion[] { of(3, 0), of(3, 2), of(3, 4), of(3, 6), of(4, 0), of(4, 2), of(4, 4), of(5, 0), of(6, 0), of(7, 0) };
	}
}
