/*
 * Deletes every subfolder of a bundles folder whose name differs from the current version string;
 * plain files there are left alone. create() supplies the application's data-folder path and
 * version. IO failures are logged as warnings instead of being thrown.
 */
package t3.utils.updates;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.utils.AppPaths;
import t3.utils.FeatureGate;

/**
 * Removes the folders of other versions under bundles/ in the data folder (one folder per
 * version, named by it), keeping the running version's.
 */
public class OldBundleCleaner implements Runnable {

	private final Path bundles;
	private final String currentVersion;

	public OldBundleCleaner(Path bundles, String currentVersion) {
		this.bundles = bundles;
		this.currentVersion = currentVersion;
	}

	public static OldBundleCleaner create() {
		return new OldBundleCleaner(AppPaths.resolve("bundles"), FeatureGate.getAppInfo().getVersion());
	}

	@Override
	public void run() {
		if (!Files.isDirectory(bundles)) {
			return;
		}
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(bundles, Files::isDirectory)) {
			for (Path dir : dirs) {
				// An exact string match, so for example "1.2" and "1.2.0" count as different
				// versions.
				if (!dir.getFileName().toString().equals(currentVersion)) {
					delete(dir);
				}
			}
		} catch (IOException e) {
			Logger.warn(e, "Cannot list {}", bundles);
		}
	}

	private static void delete(Path dir) {
		try (Stream<Path> paths = Files.walk(dir)) {
			// Reverse order puts every path's contents before the path itself, so files and
			// subfolders are deleted before their folder. A failed delete is logged and the walk
			// continues, so the folder may remain.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					Logger.warn("Cannot delete {}: {}", p, e.toString());
				}
			});
			Logger.info("Removed the old bundle {}", dir);
		} catch (IOException e) {
			Logger.warn(e, "Cannot remove {}", dir);
		}
	}
}
