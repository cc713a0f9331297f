/*
 * Keeps one lazily loaded JFace DialogSettings tree for the whole program. The file is read on
 * first use and written only when save is called. All access goes through the class lock.
 */
package t3.utils.gui.dialogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.pmw.tinylog.Logger;

import t3.utils.AppPaths;

/**
 * What the dialogs and windows remember between runs (sizes, places, "don't ask again"
 * answers), in the data folder's dialogs.xml, one section per name.
 */
public final class DialogStore {
	private static final String FILE = "dialogs.xml";
	private static DialogSettings settings;

	private DialogStore() {
	}

	private static synchronized DialogSettings root() {
		// Loaded on first use only; later edits stay in memory until save is called.
		if (settings == null) {
			settings = new DialogSettings("dialogs");
			Path file = AppPaths.resolve(FILE);
			if (Files.isRegularFile(file)) {
				try {
					settings.load(file.toString());
				} catch (IOException e) {
					Logger.warn(e, "Cannot read {}", file);
				}
			}
		}
		return settings;
	}

	/** The section of that name, created when missing. */
	public static synchronized IDialogSettings section(String name) {
		IDialogSettings section = root().getSection(name);
		// Repeated calls with the same name return the same section, so values put into it end up
		// in the saved tree.
		return section != null ? section : root().addNewSection(name);
	}

	/** Writes everything to the file. */
	public static synchronized void save() {
		Path file = AppPaths.resolve(FILE);
		try {
			// Creates the data folder first if it is missing, because save writes to the file path
			// directly.
			Files.createDirectories(file.getParent());
			root().save(file.toString());
		} catch (IOException e) {
			Logger.warn(e, "Cannot write {}", file);
		}
	}
}
