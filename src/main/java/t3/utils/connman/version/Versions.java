/*
 * Shorthand factory that forwards to ServerVersion.of, which gives a patch of 0.
 */
package t3.utils.connman.version;

/** Factory for server versions in feature checks, e.g. {@code connection.isAtLeast(Versions.of(3, 4))}. */
public final class Versions {

	private Versions() {
	}

	public static ServerVersion of(int major, int minor) {
		return ServerVersion.of(major, minor);
	}
}
