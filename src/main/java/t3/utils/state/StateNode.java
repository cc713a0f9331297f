/*
 * Holds one root's saved state in two slots. loaded is read from disk and handed once to the
 * restoring owner; snapshot is refreshed by capture from the bound supplier. Writing uses snapshot
 * first, so a node whose loaded state was taken but never captured answers null, and
 * StateStore.write then deletes its file.
 */
package t3.utils.state;

import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

/**
 * One saved root of the state (the main window, the tab area ...): the state read at start until
 * its owner takes it, and the owner whose state is taken again before each write.
 */
public final class StateNode {

	private final String id;
	private LayoutState loaded;
	private LayoutState snapshot;
	private Supplier<LayoutState> capturer;

	StateNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The state to be written: the latest taken from the owner, else the one read at start. */
	public LayoutState getState() {
		return snapshot != null ? snapshot : loaded;
	}

	public boolean isEmpty() {
		return getState() == null;
	}

	/** The state read at start, handed out once. */
	public LayoutState takeState() {
		LayoutState state = loaded;
		loaded = null;
		return state;
	}

	void setLoaded(LayoutState state) {
		loaded = state;
	}

	public void setState(LayoutState state) {
		snapshot = state;
	}

	/** Makes the supplier the owner of this node: its answer is what is saved. */
	public void bind(Supplier<LayoutState> supplier) {
		capturer = supplier;
	}

	void bind(ShellEventListener owner) {
		// Binding again replaces the earlier owner. StateRegistry.capture answers null for a
		// disposed widget, so that owner's last snapshot is kept.
		bind(() -> StateRegistry.capture(owner));
	}

	/** Takes the owner's state now; a failing or gone owner leaves the last state in place. */
	void capture() {
		if (capturer == null) {
			return;
		}
		try {
			LayoutState state = capturer.get();
			if (state != null) {
				snapshot = state;
			}
		} catch (RuntimeException e) {
			Logger.warn(e, "Cannot take the state of {}", id);
		}
	}

	void clear() {
		loaded = null;
		snapshot = null;
	}
}
