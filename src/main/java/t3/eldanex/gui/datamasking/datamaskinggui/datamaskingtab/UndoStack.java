/*
 * Two-stack history: undo holds done entries newest first, redo holds undone ones newest first.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/** Undo and redo entries: a push clears the redo side; popping one side pushes onto the other. */
public class UndoStack<T> {

	private final Deque<T> undo = new ArrayDeque<>();
	private final Deque<T> redo = new ArrayDeque<>();

	public void push(T entry) {
		undo.push(entry);
		// A new entry makes everything undone so far unreachable.
		redo.clear();
	}

	public Optional<T> popUndo() {
		// poll returns null on an empty deque, so an empty side yields an empty Optional and moves
		// nothing; ArrayDeque rejects null entries, so null never means a stored value.
		T entry = undo.poll();
		if (entry != null) {
			redo.push(entry);
		}
		return Optional.ofNullable(entry);
	}

	public Optional<T> popRedo() {
		T entry = redo.poll();
		if (entry != null) {
			undo.push(entry);
		}
		return Optional.ofNullable(entry);
	}

	public boolean canUndo() {
		return !undo.isEmpty();
	}

	public boolean canRedo() {
		return !redo.isEmpty();
	}
}
