/*
 * The contract a tab configuration meets to be saved inside a task: a copy, a map form for
 * storage, summary text, the MongoDB connection ids it needs, and the run itself, which takes a
 * cancel check and returns one line per unit.
 */
package t3.task;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A task tab's configuration as a saved task holds it. An implementing class also offers
 * {@code public static <Class> fromMap(Map)} reading what toMap wrote (see {@link TaskConfigs}).
 */
public interface TaskConfig {

	TaskConfig copy();

	Map toMap();

	/** A few lines describing the job, shown in the Tasks tab. */
	String getSummary();

	/** The saved MongoDB connections the job uses (checked before it runs). */
	List<UUID> getConnectionIds();

	/** Does the job (off the UI thread); one line per unit of work done or failed. */
	List<String> run(BooleanSupplier cancelled) throws Exception;
}
