/*
 * Finds the per-user data folder and builds paths under it. Each call works out the folder again
 * from system properties and creates it if it is absent, so resolve never returns a path whose
 * root folder is missing.
 */
package t3.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The program's data folder: the system property "eldanex.home", else ~/.eldanex. Everything the
 * program stores lives under it.
 */
public final class AppPaths {

	private AppPaths() {
	}

	/** The data folder, created when missing. */
	public static Path getDataDir() {
		String home = System.getProperty("eldanex.home");
		// A blank or unset home property falls back to a hidden folder in the user's home.
		Path dir = home != null && !home.isBlank() ? Paths.get(home) : Paths.get(System.getProperty("user.home"), ".eldanex");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create the data folder " + dir, e);
		}
		return dir;
	}

	/** A path under the data folder; the caller creates its parents when it writes. */
	public static Path resolve(String... parts) {
		Path path = getDataDir();
		for (String part : parts) {
			path = path.resolve(part);
		}
		return path;
	}
}
