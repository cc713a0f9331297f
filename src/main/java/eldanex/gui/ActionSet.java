/*
 * Collects the menu actions a view supports in a set. Each with call adds one action to the same
 * instance and returns it, so calls chain, and has reports membership.
 */
package eldanex.gui;

import java.util.EnumSet;

/**
 * The menu actions a shell's current view supports. Each with* call adds one action and returns
 * this set; ShellMenu.apply enables exactly the actions in the set.
 */
public class ActionSet {

	/**
	 * Declaration order fixes the EnumSet iteration order.
	 */
	public enum Action {
		NEW, OPEN, CLOSE, REFRESH, RENAME, COPY, RUN, SELECTION, EDIT, SAVE, DEBUG, DELETE, UNDO, FORMAT
	}

	/**
	 * Starts empty; an action that was never added reports false from has.
	 */
	private final EnumSet<Action> actions = EnumSet.noneOf(Action.class);

	/**
	 * Example: new ActionSet().withOpen().withRun() holds exactly OPEN and RUN.
	 */
	public ActionSet withNew() { return with(Action.NEW); }
	public ActionSet withOpen() { return with(Action.OPEN); }
	public ActionSet withClose() { return with(Action.CLOSE); }
	public ActionSet withRefresh() { return with(Action.REFRESH); }
	public ActionSet withRename() { return with(Action.RENAME); }
	public ActionSet withCopy() { return with(Action.COPY); }
	public ActionSet withRun() { return with(Action.RUN); }
	public ActionSet withSelection() { return with(Action.SELECTION); }
	public ActionSet withEdit() { return with(Action.EDIT); }
	public ActionSet withSave() { return with(Action.SAVE); }
	public ActionSet withDebug() { return with(Action.DEBUG); }
	public ActionSet withDelete() { return with(Action.DELETE); }
	public ActionSet withUndo() { return with(Action.UNDO); }
	public ActionSet withFormat() { return with(Action.FORMAT); }

	/**
	 * Adding an action that is already present changes nothing.
	 */
	public ActionSet with(Action action) {
		actions.add(action);
		return this;
	}

	/**
	 * Returns true only for actions added through with or a with method.
	 */
	public boolean has(Action action) {
		return actions.contains(action);
	}
}
