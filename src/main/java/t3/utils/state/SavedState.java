/*
 * Base saved state with one hook for building its owner. rebuild uses that hook when a subclass
 * overrides it, and otherwise constructs the owner directly from the arguments.
 */
package t3.utils.state;

import java.util.Map;

/**
 * A saved state whose owner may be built in {@link #restore(StateParameters)}; without that
 * factory method the owner's (state, context) constructor is used.
 */
public class SavedState extends LayoutState {

	public SavedState() {
	}

	public SavedState(Map<String, ?> values) {
		super(values);
	}

	/** Builds the owner from this state and the parameters of the restoring caller. */
	public ShellEventListener restore(StateParameters parameters) {
		return (ShellEventListener) construct(parameters);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		// The StateParameters form is made only for an overridden hook, and convert hands back the
		// same map when args already is one.
		if (overrides(SavedState.class, "restore", StateParameters.class)) {
			return restore(StateContext.convert(args, StateParameters.class));
		}
		return construct(args);
	}
}
