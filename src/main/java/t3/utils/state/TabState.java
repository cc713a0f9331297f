/*
 * Chooses among three build hooks by which one a subclass overrides, converting the arguments to
 * that hook's context type.
 */
package t3.utils.state;

import java.util.Map;

import t3.utils.tabs.TabContext;

/**
 * The saved state of a tab or sub-tab. Subclasses build their tab in ONE of createSubTab,
 * create or restore; without any, the owner's (state, context) constructor is used.
 */
public class TabState extends SavedState {

	public TabState() {
	}

	public TabState(Map<String, ?> values) {
		super(values);
	}

	public ShellEventListener createSubTab(StateContext context) {
		return (ShellEventListener) construct(context);
	}

	public ShellEventListener create(TabContext context) {
		return (ShellEventListener) construct(context);
	}

	public RestorableTab restore(RestoreContext context) {
		return (RestorableTab) construct(context);
	}

	@Override
	public Object rebuild(Map<String, ?> args) {
		// The order decides ties: a subclass overriding both create and restore is rebuilt through
		// restore. With none overridden, SavedState.rebuild runs its own check.
		if (overrides(TabState.class, "restore", RestoreContext.class)) {
			return restore(StateContext.convert(args, RestoreContext.class));
		} else if (overrides(TabState.class, "create", TabContext.class)) {
			return create(StateContext.convert(args, TabContext.class));
		} else if (overrides(TabState.class, "createSubTab", StateContext.class)) {
			return createSubTab(StateContext.convert(args, StateContext.class));
		}
		return super.rebuild(args);
	}
}
