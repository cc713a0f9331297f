/*
 * Saved state whose rebuilt object is a ShellEventListener. rebuild converts its argument map into
 * a PropertyMap and passes it to instantiate, which calls construct and casts the result.
 */
package t3.utils.persistence;

import java.util.Map;

import t3.utils.PropertyMap;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;

/** A saved state that builds its owner in {@link #instantiate(PropertyMap)}. */
public class PersistedState extends SavedState {

	public PersistedState() {
	}

	public PersistedState(Map<String, ?> values) {
		super(values);
	}

	public ShellEventListener instantiate(PropertyMap source) {
		// Throws ClassCastException when the constructed object is not a ShellEventListener.
		return (ShellEventListener) construct(source);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		return instantiate(StateContext.convert(args, PropertyMap.class));
	}
}
