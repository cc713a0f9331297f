/*
 * Keeps a single crash file in the application data folder. recordCrash appends a timestamped
 * stack trace for each failure, and removeCrashFile deletes the file and reports whether a
 * previous run left one. Both methods lock the singleton, so an append and a delete never
 * interleave.
 */
package t3.common.crash.handling;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.pmw.tinylog.Logger;

import t3.utils.AppPaths;

/**
 * Keeps a crash file (crash.log in the data folder) when the program fails, so the next start can
 * offer recovery.
 */
public final class CrashHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public Path getCrashFile() {
		return AppPaths.resolve("crash.log");
	}

	/** Appends the failure to the crash file. */
	public synchronized void recordCrash(Throwable error) {
		StringWriter text = new StringWriter();
		// Each entry starts with the ISO-8601 instant and is followed by the full trace, so
		// several failures stack up in order.
		text.append(Instant.now().toString()).append(' ');
		error.printStackTrace(new PrintWriter(text));
		try {
			// CREATE with APPEND makes the first failure create the file and later ones add to it.
			// A write failure is only logged, so recording a crash does not throw IOException.
			Files.writeString(getCrashFile(), text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			Logger.warn(e, "Cannot write the crash file");
		}
	}

	/** Deletes the crash file; true when there was one (the last run failed). */
	public synchronized boolean removeCrashFile() {
		try {
			return Files.deleteIfExists(getCrashFile());
		} catch (IOException e) {
			Logger.warn(e, "Cannot delete the crash file");
			return false;
		}
	}
}
