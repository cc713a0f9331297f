/*
 * A StateContext subtype whose constructors only pass their arguments on to StateContext.
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored pane is rebuilt with. */
public class StateParams extends StateContext {

	public StateParams() {
	}

	public StateParams(Object... keysAndValues) {
		super(keysAndValues);
	}

	public StateParams(Map<String, ?> values) {
		super(values);
	}
}
