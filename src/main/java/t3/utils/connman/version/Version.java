/*
 * Three-part numeric version with lenient parsing from text. Versions are ordered by major, then
 * minor, then patch, and equality and hashing agree with that ordering.
 */
package t3.utils.connman.version;

import java.util.Arrays;
import java.util.Objects;

/**
 * A dotted version number such as 4.4.1 (a MongoDB server's or the program's). Missing parts count
 * as 0, so 3.4 equals 3.4.0.
 */
public class Version implements Comparable<Version> {
	private final int major;
	private final int minor;
	private final int patch;

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public static Version of(int major, int minor) {
		return new Version(major, minor, 0);
	}

	public static Version of(int major, int minor, int patch) {
		return new Version(major, minor, patch);
	}

	/**
	 * Reads the leading numbers of "4.4.1", "5.0.0-rc1" or "7.0"; null for null or text without a
	 * leading number.
	 */
	public static Version parse(String text) {
		if (text == null) {
			return null;
		}
		int[] parts = parts(text);
		return parts == null ? null : new Version(parts[0], parts[1], parts[2]);
	}

	/**
	 * Returns the numbers read so far, padded with zeros, or null when not even the major part is
	 * a number. Reading stops after three fields, or at the first field that is not all digits
	 * after keeping that field's leading digits. For example, "5.0.0-rc1" splits into 5, 0 and
	 * "0-rc1"; the last field yields 0 and stops, giving [5,0,0]. "7.0" gives [7,0,0].
	 */
	static int[] parts(String text) {
		int[] parts = new int[3];
		String[] fields = text.trim().split("[.]");
		int count = 0;
		for (String field : fields) {
			// The pattern leaves a field with no leading digits unchanged, such as "v4", and the
			// digit test on the next line then rejects it.
			String digits = field.replaceAll("^(\\d+).*$", "$1");
			if (count == 3 || digits.isEmpty() || !Character.isDigit(digits.charAt(0))) {
				break;
			}
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			parts[count++] = Integer.parseInt(digits);
			if (!digits.equals(field)) {
				break;
			}
		}
		return count == 0 ? null : parts;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public boolean isAtLeast(Version other) {
		return compareTo(other) >= 0;
	}

	public boolean isAtLeast(int major, int minor) {
		return isAtLeast(of(major, minor));
	}

	public boolean isSameAs(Version other) {
		return other != null && compareTo(other) == 0;
	}

	@Override
	public int compareTo(Version other) {
		// Compares the three parts in order, so 3.6.9 sorts before 4.0.0; other must not be null.
		return Arrays.compare(new int[] { major, minor, patch }, new int[] { other.major, other.minor, other.patch });
	}

	@Override
	public boolean equals(Object obj) {
		// Any Version subtype with the same numbers is equal, so a ServerVersion 3.4.0 equals
		// Version.of(3, 4).
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
