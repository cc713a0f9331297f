/*
 * rebuild always goes through createWidget. An owner that is not a StatefulWidget fails the cast,
 * which StateRegistry logs and treats as nothing restored.
 */
package t3.utils.state;

import java.util.Map;

/** The saved state of a widget; {@link #createWidget(WidgetContext)} builds the widget back. */
public class WidgetState extends SavedState {

	public WidgetState() {
	}

	public WidgetState(Map<String, ?> values) {
		super(values);
	}

	public StatefulWidget createWidget(WidgetContext context) {
		return (StatefulWidget) construct(context);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		return createWidget(StateContext.convert(args, WidgetContext.class));
	}
}
