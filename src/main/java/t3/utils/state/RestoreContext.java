/*
 * The context type that TabState.rebuild converts its arguments into before calling
 * restore(RestoreContext).
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored tab is rebuilt with. */
public class RestoreContext extends StateContext {

	public RestoreContext() {
	}

	public RestoreContext(Object... keysAndValues) {
		super(keysAndValues);
	}

	public RestoreContext(Map<String, ?> values) {
		super(values);
	}
}
