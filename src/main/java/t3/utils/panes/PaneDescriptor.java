/*
 * Saved pane state that can rebuild its Pane. The generic rebuild converts its argument map into a
 * PaneContext and goes through newPane, which calls construct and casts the result.
 */
package t3.utils.panes;

import java.util.Map;

import t3.utils.state.SavedState;
import t3.utils.state.StateContext;

/** The saved state of a pane; {@link #newPane(PaneContext)} builds the pane back. */
public class PaneDescriptor extends SavedState {

	public PaneDescriptor() {
	}

	public PaneDescriptor(Map<String, ?> values) {
		super(values);
	}

	/** Panes of one parent are restored in this order, lowest first. */
	public int getOrder() {
		return getSortOrder();
	}

	public Pane newPane(PaneContext context) {
		// Throws ClassCastException when the constructed object is not a Pane.
		return (Pane) construct(context);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		return newPane(StateContext.convert(args, PaneContext.class));
	}
}
