/*
 * Saves and loads maps as XML through XStream. save writes a temporary sibling file first and then
 * moves it over the target, while load returns null for missing or bad files. Errors are logged,
 * never thrown, so callers cannot tell a failed save from a good one.
 */
package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.pmw.tinylog.Logger;

/** Maps kept as XML files (XStream). */
public final class SettingsFiles {

	private SettingsFiles() {
	}

	/** Writes the map, replacing the file; parents are created. */
	public static void save(Path file, Map<?, ?> map) {
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			// Writing to "name.tmp" first keeps the old file whole if serialisation fails midway.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp)) {
				XStreamFactory.createXStream().toXML(map, out);
			}
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Logger.error(e, "Cannot save {}", file);
		}
	}

	/** The map in the file, or null when the file is missing or unreadable. */
	public static Map load(Path file) {
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try (InputStream in = Files.newInputStream(file)) {
			Object value = XStreamFactory.createXStream().fromXML(in);
			// A file that holds anything but a map is treated as unreadable.
			return value instanceof Map ? (Map) value : null;
		} catch (IOException | RuntimeException e) {
			// XStream parse failures arrive as runtime exceptions, so they are caught along with
			// I/O errors.
			Logger.error(e, "Cannot read {}", file);
			return null;
		}
	}
}
