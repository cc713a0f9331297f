/*
 * Unlike SavedState, rebuild always goes through create, converting the arguments to a
 * StateContext. Without an override, create constructs the owner from that context.
 */
package t3.utils.state;

import java.util.Map;

/** A saved state that builds its owner in {@link #create(StateContext)}. */
public class StateMap extends SavedState {

	public StateMap() {
	}

	public StateMap(Map<String, ?> values) {
		super(values);
	}

	public ShellEventListener create(StateContext context) {
		return (ShellEventListener) construct(context);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		return create(StateContext.convert(args, StateContext.class));
	}
}
