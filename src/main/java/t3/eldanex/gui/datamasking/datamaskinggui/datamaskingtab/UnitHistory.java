/*
 * Pairs a unit's log lines with its undo stack of operations; both are handed out as the live
 * objects, so callers append to and pop from them directly.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.Operation;

/** A unit's change log and the order of its operations for undo and redo. */
public class UnitHistory {

	private final List<LogEntry> log = new ArrayList<>();
	private final UndoStack<Operation> operations = new UndoStack<>();

	/** The log lines, oldest first; operations add to it. */
	public List<LogEntry> getLog() {
		return log;
	}

	public UndoStack<Operation> getOperations() {
		return operations;
	}
}
