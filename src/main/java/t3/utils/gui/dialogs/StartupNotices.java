/*
 * Checks the data folder at startup and shows at most one message: an error if the folder cannot
 * be obtained, a warning if it cannot be written, and otherwise a warning when less than 100 MB is
 * free.
 */
package t3.utils.gui.dialogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.AppPaths;

/** Warnings given at start about the environment: a data folder that cannot be written or is nearly full. */
public final class StartupNotices {
	/**
	 * 100 MiB in bytes: 100 × 1024 × 1024 = 104,857,600.
	 */
	private static final long LOW_SPACE = 100L * 1024 * 1024;

	private StartupNotices() {
	}

	public static void show(Shell shell) {
		Path dir;
		try {
			dir = AppPaths.getDataDir();
		} catch (RuntimeException e) {
			MessageDialogs.showError(shell, "Data folder", "The data folder cannot be created.", e);
			return;
		}
		// Stops after this warning, so the free-space check runs only on a writable folder.
		if (!Files.isWritable(dir)) {
			MessageDialogs.showWarning(shell, "Data folder",
					"The data folder " + dir + " cannot be written. Settings, connections and saved queries will not be kept.");
			return;
		}
		try {
			long free = Files.getFileStore(dir).getUsableSpace();
			if (free < LOW_SPACE) {
				// Integer division rounds down; for example, 52,428,800 free bytes shows as 50 MB.
				MessageDialogs.showWarning(shell, "Low disk space", "Only " + free / (1024 * 1024)
						+ " MB are free where the data folder " + dir + " lies. Saving may fail.");
			}
		} catch (IOException e) {
			// A failure to read the space is only logged, and startup goes on without a message.
			Logger.warn(e, "Cannot read the free space of {}", dir);
		}
	}
}
