/*
 * Holds the named values passed to a pane's constructor when the pane is rebuilt; storage and
 * lookup all come from StateParams.
 */
package t3.utils.panes;

import java.util.Map;

import t3.utils.state.StateParams;

/** The values a restored pane is rebuilt with. */
public class PaneContext extends StateParams {

	public PaneContext() {
	}

	public PaneContext(Object... keysAndValues) {
		super(keysAndValues);
	}

	public PaneContext(Map<String, ?> values) {
		super(values);
	}
}
