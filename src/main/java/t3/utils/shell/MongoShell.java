/*
 * Finds the mongosh program and runs JavaScript through it as a child process. find tries the
 * saved setting, then the system property, then each PATH directory. run puts a database switch in
 * front of the script with inDatabase and passes the code either inline or through a temporary
 * file. It collects stdout and stderr together on a reader thread while it polls for cancellation.
 * quote builds the string literals used in the generated script.
 */
package t3.utils.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

/**
 * Runs scripts with the MongoDB shell, the host program mongosh (npm package "mongosh"). It is
 * found through the setting "mongoshPath", the system property eldanex.mongosh, or on the PATH.
 * A script runs against a connection string and database; what it prints (and the value of its
 * last statement) is its output.
 */
public final class MongoShell {

	/** The settings key of the mongosh program's path. */
	public static final String SETTING = "mongoshPath";

	private MongoShell() {
	}

	/** The mongosh program, or null when it is not installed. */
	public static Path find() {
		List<String> candidates = new ArrayList<>();
		try {
			// Reading the settings may throw; the failure is logged at debug level and the lookup
			// goes on with the system property.
			candidates.add(AppSettings.getInstance().store().getString(SETTING, null));
		} catch (RuntimeException e) {
			Logger.debug(e, "No settings for the mongosh path");
		}
		candidates.add(System.getProperty("eldanex.mongosh"));
		for (String candidate : candidates) {
			// The setting is tried before the property; each must name an executable file,
			// otherwise it is skipped.
			if (candidate != null && !candidate.isBlank() && Files.isExecutable(Path.of(candidate))) {
				return Path.of(candidate);
			}
		}
		String path = System.getenv("PATH");
		if (path != null) {
			// On Windows each directory is tried for mongosh.exe and then mongosh.cmd; elsewhere
			// only mongosh is tried. The first directory that has a match wins.
			boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("win");
			for (String dir : path.split(java.io.File.pathSeparator)) {
				for (String name : windows ? new String[] { "mongosh.exe", "mongosh.cmd" } : new String[] { "mongosh" }) {
					Path file = Path.of(dir, name);
					if (Files.isRegularFile(file) && Files.isExecutable(file)) {
						return file;
					}
				}
			}
		}
		return null;
	}

	/** Remembers the mongosh program chosen by the user. */
	public static void setPath(String path) {
		AppSettings.getInstance().store().putString(SETTING, path);
	}

	/** What a run printed, and how it ended. */
	public static final class Result {
		public final int exitCode;
		public final String output;

		Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}

		public boolean isSuccess() {
			return exitCode == 0;
		}
	}

	/** Script text that makes the database the current one (db) first. */
	public static String inDatabase(String database, String script) {
		if (database == null || database.isEmpty()) {
			return script;
		}
		// Example: database shop gives the line db = db.getSiblingDB("shop"); followed by the
		// script, so db names shop when the script starts.
		return "db = db.getSiblingDB(" + quote(database) + ");\n" + script;
	}

	/** A JavaScript string literal of the text. */
	public static String quote(String text) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				s.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				s.append(String.format("\\u%04x", (int) c));
			} else {
				s.append(c);
			}
		}
		return s.append('"').toString();
	}

	/**
	 * Runs the script with mongosh against the connection string, in the database; stops it when
	 * cancelled returns true. Throws when mongosh is not installed.
	 */
	public static Result run(String connectionString, String database, String script, BooleanSupplier cancelled)
			throws IOException, InterruptedException {
		Path program = find();
		if (program == null) {
			throw new IOException("The MongoDB shell mongosh was not found. Install it (npm install -g mongosh) "
					+ "or choose its program file (setting " + SETTING + ").");
		}
		String code = inDatabase(database, script);
		List<String> command = new ArrayList<>(List.of(program.toString(), connectionString, "--quiet", "--norc"));
		Path file = null;
		// Code longer than 60,000 characters goes to a temporary .js file passed with --file,
		// which keeps long code off the command line; the finally block deletes the file.
		if (code.length() > 60_000) {
			file = Files.createTempFile("script", ".js");
			Files.writeString(file, code);
			command.add("--file");
			command.add(file.toString());
		} else {
			command.add("--eval");
			command.add(code);
		}
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Turns off the shell's update check and coloured output, so the captured text has no
		// escape codes.
		builder.environment().put("MONGOSH_NO_UPDATE_CHECK", "1");
		builder.environment().put("NO_COLOR", "1");
		Process process = builder.start();
		// With stdin closed, the shell cannot wait for input.
		process.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is drained on its own thread, so a full pipe cannot stall the process while
		// this thread polls for cancellation.
		Thread reader = new Thread(() -> copy(process.getInputStream(), out), "mongosh output");
		reader.setDaemon(true);
		reader.start();
		try {
			// Polls every 200 ms, so a cancel request is acted on within about that time.
			while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
				if (cancelled != null && cancelled.getAsBoolean()) {
					process.destroyForcibly();
					process.waitFor();
					reader.join(2000);
					// Exit code -1 with Cancelled. appended marks a cancelled run, and isSuccess
					// is then false.
					return new Result(-1, out.toString(StandardCharsets.UTF_8) + "\nCancelled.");
				}
			}
			// Gives the reader up to 5 s to copy the last output after the process has exited.
			reader.join(5000);
			return new Result(process.exitValue(), out.toString(StandardCharsets.UTF_8));
		} finally {
			// The process is still alive here only when waiting ended with an exception, such as
			// an interrupt.
			if (process.isAlive()) {
				process.destroyForcibly();
			}
			if (file != null) {
				Files.deleteIfExists(file);
			}
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		byte[] buffer = new byte[8192];
		int n;
		try {
			// read returns -1 at the end of the stream, which ends the loop; an IOException also
			// ends it and is only logged.
			while ((n = in.read(buffer)) > 0) {
				synchronized (out) {
					out.write(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			Logger.debug(e, "mongosh output ended");
		}
	}
}
