/*
 * KeyHandlerSet that binds single shortcuts; key-down and traverse events both go through the same
 * first-match dispatch.
 */
package t3.utils.shortcuts;

import java.util.List;

/** Shortcuts handled for a whole shell or the whole program, from a display key filter. */
public class ShortcutTable extends KeyHandlerSet {

	public Binding bind(Shortcut shortcut) {
		return add(new Binding(List.of(shortcut)));
	}

	public boolean handleKeyDown(int keyCode, int stateMask) {
		return handle(keyCode, stateMask);
	}

	public boolean handleTraverse(int keyCode, int stateMask) {
		return handle(keyCode, stateMask);
	}
}
