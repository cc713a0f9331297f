/*
 * Static helpers for output paths. One makes a path absolute and creates its parent folders; the
 * other replaces characters that file names cannot hold.
 */
package t3.utils.files.path;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Output file paths of the jobs. */
public final class PathUtils {

	private PathUtils() {
	}

	/** The absolute path with its folder created, ready to be written. */
	public static Path prepare(Path path) {
		// normalize drops . and .. segments, e.g. out/../a.json becomes a.json under the working
		// folder.
		Path file = path.toAbsolutePath().normalize();
		try {
			// A root path has no parent, so nothing is created. Files.createDirectories also
			// succeeds when the folders already exist.
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create the folder of " + file, e);
		}
		return file;
	}

	/** A file name made of the parts, with characters that files cannot hold replaced by '_'. */
	public static String safeName(String name) {
		// Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
		// pipe and control characters below 0x20; e.g. a/b:c becomes a_b_c.
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}
}
