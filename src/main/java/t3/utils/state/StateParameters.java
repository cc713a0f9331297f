/*
 * The context type SavedState.rebuild converts arguments into when a subclass overrides
 * restore(StateParameters).
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored sub-tab is rebuilt with. */
public class StateParameters extends StateContext {

	public StateParameters() {
	}

	public StateParameters(Object... keysAndValues) {
		super(keysAndValues);
	}

	public StateParameters(Map<String, ?> values) {
		super(values);
	}
}
