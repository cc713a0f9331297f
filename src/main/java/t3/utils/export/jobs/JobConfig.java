/*
 * Gives every job two ways in: the TaskConfig run without a context builds an AppImportContext and
 * passes it to the abstract run that takes a context. The static helpers read saved maps
 * leniently, so values stored as objects or as text both load. A null cancel supplier is treated
 * as never cancelled.
 */
package t3.utils.export.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import t3.task.TaskConfig;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.units.AppImportContext;
import t3.utils.export.units.ImportContext;

/**
 * Base of the import, export and reschema configurations: what a tab edits and its task saves.
 * The tab and the task both run it through {@link #run(ImportContext, BooleanSupplier)}.
 */
public abstract class JobConfig implements TaskConfig {

	/** Does the job with the program's connections. */
	@Override
	public List<String> run(BooleanSupplier cancelled) throws Exception {
		return run(new AppImportContext(), cancelled);
	}

	/** Does the job with the context's MongoDB databases; one line per unit done (or failed). */
	public abstract List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception;

	/** Null when the job can run, else what is missing. */
	public abstract String validate();

	@Override
	public abstract JobConfig copy();

	static UUID uuid(Object value) {
		// Accepts a UUID, its text or null; empty text also gives null, while malformed text makes
		// UUID.fromString throw IllegalArgumentException.
		if (value == null || value instanceof UUID) {
			return (UUID) value;
		}
		String text = value.toString();
		return text.isEmpty() ? null : UUID.fromString(text);
	}

	static String text(Map map, String key) {
		Object value = map.get(key);
		// A missing key or null value reads as "" rather than null.
		return value == null ? "" : value.toString();
	}

	static boolean flag(Map map, String key) {
		// True for a Boolean true or the string "true"; anything else, including a missing key, is
		// false.
		return Boolean.TRUE.equals(map.get(key)) || "true".equals(map.get(key));
	}

	static boolean cancelled(BooleanSupplier cancelled) {
		return cancelled != null && cancelled.getAsBoolean();
	}

	static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	/** The saved connection's name, or its id when it is not saved (any more). */
	public static String connectionName(UUID id) {
		ConnectionInfo info = id == null ? null : ConnectionManager.getInstance().getConnection(id);
		// Example: an id no longer among the saved connections shows as its UUID text, and a null
		// id shows as "<no connection>".
		return info != null ? info.getDisplayName() : id == null ? "<no connection>" : id.toString();
	}
}
