/*
 * A state-context map of named values used to rebuild a view, started empty or from a given map.
 */
package t3.utils.config;

import java.util.Map;

import t3.utils.state.StateContext;

/** The values a view is rebuilt with from its configuration ("parent", "tabItem", "appWindow"). */
public class ViewContext extends StateContext {

	public ViewContext() {
	}

	public ViewContext(Map<String, ?> values) {
		super(values);
	}
}
