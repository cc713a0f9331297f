/*
 * Static access to the single StateStore and its one StateWriter. Call load before fetching any
 * node: load clears the node map, so nodes fetched earlier are no longer written.
 */
package t3.utils.state;

import java.nio.file.Path;

/** Loads the saved state at start and hands out the writer that saves it. */
public final class StateManager {

	private static final StateWriter WRITER = new StateWriter(StateStore.getInstance());

	private StateManager() {
	}

	/** Reads the state saved in the folder; objects restore from it as they are created. */
	public static void load(Path stateDir) {
		StateStore.getInstance().load(stateDir);
	}

	public static StateWriter getWriter() {
		return WRITER;
	}
}
