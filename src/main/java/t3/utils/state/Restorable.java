/*
 * Entry points for rebuilding saved objects at start, both handed straight to StateRegistry. A
 * call that answers null records the type, arguments and node, and the caller's later register()
 * picks them up.
 */
package t3.utils.state;

import java.util.Map;

/** An object that can be rebuilt from a saved state node at start. */
public interface Restorable {

	/**
	 * Rebuilds an object of the given type from the state saved under the node, with the
	 * caller's arguments; null when the node holds no state for that type. A null answer makes
	 * the object the caller then builds and registers the node's owner, saved at exit.
	 */
	static Object restore(Class<?> type, StateNode node, Map<String, ?> args) {
		// The node's state is taken here once, so a second call for the same node finds nothing to
		// rebuild.
		return StateRegistry.restore(type, node, args);
	}

	/**
	 * Rebuilds the owner of a saved state (a tab's content ...) with the caller's arguments;
	 * null when it cannot be rebuilt.
	 */
	static Object restore(LayoutState state, Map<String, ?> args) {
		return StateRegistry.rebuild(state, args);
	}
}
