/*
 * Wraps one ActionSet and adds actions to it; build returns that same set, not a copy.
 */
package eldanex.gui;

/**
 * Builds the action set of a shell whose view supports no particular action.
 */
class ActionStateBuilder {
	private final ActionSet actions = new ActionSet();

	ActionStateBuilder with(ActionSet.Action action) {
		actions.with(action);
		return this;
	}

	ActionSet build() {
		return actions;
	}
}
