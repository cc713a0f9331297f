/*
 * The context type WidgetState.rebuild converts its arguments into before calling createWidget.
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored widget is rebuilt with. */
public class WidgetContext extends StateContext {

	public WidgetContext() {
	}

	public WidgetContext(Object... keysAndValues) {
		super(keysAndValues);
	}

	public WidgetContext(Map<String, ?> values) {
		super(values);
	}
}
