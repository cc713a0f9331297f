/*
 * Gives the field selected in the unit's tree the rule entered in the rule panel, and keeps an
 * undo/redo history of those edits. The composite it holds must also be a UiExecutor, an
 * EditorPage and a ModelHolder. Each step casts it to reach, in turn, the UI thread, the viewer
 * and rule panel, and the unit's log. Execute, undo and redo all do their work inside runInUi, and
 * every change appends a log entry.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.EditorPage;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelHolder;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiExecutor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.DataMaskingPanel;

/** Gives the selected field the rule entered in the rule panel. */
public class FieldOperation implements Operation {

	/**
	 * One random id per program run, shared by every instance; DataMaskingPanel.applyChanges
	 * passes it to the host to run this operation.
	 */
	public static final UUID operationId = UUID.randomUUID();

	/**
	 * Snapshot of one change: the field plus its setting before and after, so undo and redo can
	 * put back either side without recomputing it.
	 */
	private record Edit(FieldNode field, FieldNode.Setting before, FieldNode.Setting after) {
	}

	private final Composite composite;
	private final UndoStack<Edit> history = new UndoStack<>();

	public static FieldOperation create(Composite composite) {
		return new FieldOperation(composite);
	}

	private FieldOperation(Composite composite) {
		this.composite = composite;
	}

	@Override
	public boolean execute() {
		// A holder object lets the lambda hand its result back out, since captured locals must be
		// effectively final.
		AtomicBoolean result = new AtomicBoolean(false);
		((UiExecutor) composite).runInUi(() -> result.set(applyRule()));
		return result.get();
	}

	private boolean applyRule() {
		FieldNode field = ((EditorPage) composite).getViewerHolder().getSelectedField();
		DataMaskingPanel panel = ((EditorPage) composite).getRulePanel();
		// With no selection, or with the source root selected, there is nothing to change, so
		// execute reports false.
		if (field == null || field.isRoot()) {
			return false;
		}
		// Takes input the panel has already checked, which is the Apply path. When nothing is
		// pending, the panel's current widgets are collected and checked here. That can still
		// leave null if the check fails, for a random rule with no values.
		FieldNode.Setting after = panel.takeInput();
		if (after == null) {
			panel.processInput(panel.collectInput());
			after = panel.takeInput();
		}
		FieldNode.Setting before = field.getSetting();
		// An unchanged rule is never recorded, so undo never pops an edit that does nothing.
		if (after == null || after.equals(before)) {
			return false;
		}
		field.applySetting(after);
		history.push(new Edit(field, before, after));
		log("Set rule of '" + field.getName() + "': " + field.describeRule(), field);
		return true;
	}

	@Override
	public void undo() {
		((UiExecutor) composite).runInUi(() -> {
			Optional<Edit> edit = history.popUndo();
			edit.ifPresent(e -> {
				e.field().applySetting(e.before());
				log("Undo: Set rule of '" + e.field().getName() + "'", e.field());
			});
		});
	}

	@Override
	public void redo() {
		((UiExecutor) composite).runInUi(() -> {
			Optional<Edit> edit = history.popRedo();
			edit.ifPresent(e -> {
				e.field().applySetting(e.after());
				log("Redo: Set rule of '" + e.field().getName() + "': " + e.field().describeRule(), e.field());
			});
		});
	}

	/**
	 * The log entry is keyed by the parent's name, or by the field's own name when it has no
	 * parent.
	 */
	private void log(String text, FieldNode field) {
		FieldNode parent = field.getParent();
		((ModelHolder) composite).getContext().getHistory().getLog()
				.add(LogEntry.forField(text, parent == null ? field.getName() : parent.getName()));
	}
}
