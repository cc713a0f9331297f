/*
 * Immutable pair of a program name and version, with value equality over both fields, so two
 * instances built from the same strings are equal and hash alike.
 */
package t3.utils;

import java.util.Objects;

/** The program's name and version. */
public class AppInfo {

	private final String name;
	private final String version;

	public AppInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	/** e.g. "1.0.0". */
	public String getVersion() {
		return version;
	}

	public String getVersionString() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		// Either field may be null; Objects.equals treats two nulls as equal.
		return o instanceof AppInfo && Objects.equals(name, ((AppInfo) o).name) && Objects.equals(version, ((AppInfo) o).version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, version);
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
