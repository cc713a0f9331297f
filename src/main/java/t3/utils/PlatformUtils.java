/*
 * Reads the OS name and version system properties once, at class load, and answers platform and
 * macOS release checks from them.
 */
package t3.utils;

import java.util.Locale;

/**
 * Facts about the operating system. Platform and OsUtils are the same under other names.
 */
public class PlatformUtils {

	/**
	 * Lower-cased with the root locale so the prefix checks ignore case. A missing property leaves
	 * the value empty, and then every platform check is false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String VERSION = System.getProperty("os.version", "");

	protected PlatformUtils() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.contains("linux");
	}

	/** macOS 12. */
	public static boolean isMacOsMonterey() {
		return isMac() && majorVersion() == 12;
	}

	/** macOS 13. */
	public static boolean isMacOsVentura() {
		return isMac() && majorVersion() == 13;
	}

	/** macOS 10.15 or older. */
	public static boolean isMacCatalinaOrEarlier() {
		// Example: os.version "10.15.7" gives major 10 and minor 15, so this holds; "11.2" does
		// not.
		return isMac() && (majorVersion() < 10 || (majorVersion() == 10 && minorVersion() <= 15));
	}

	/**
	 * The second dotted part, or 0 when it is absent or not a number.
	 */
	private static int minorVersion() {
		String[] parts = VERSION.split("\\.");
		try {
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns -1 when the first part is not a number, as with an empty version.
	 */
	private static int majorVersion() {
		try {
			return Integer.parseInt(VERSION.split("\\.")[0]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
