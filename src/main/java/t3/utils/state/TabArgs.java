/*
 * A StateContext subtype whose constructors only hand their arguments to StateContext.
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored sub-tab is looked up and rebuilt with. */
public class TabArgs extends StateContext {

	public TabArgs() {
	}

	public TabArgs(Object... keysAndValues) {
		super(keysAndValues);
	}

	public TabArgs(Map<String, ?> values) {
		super(values);
	}
}
