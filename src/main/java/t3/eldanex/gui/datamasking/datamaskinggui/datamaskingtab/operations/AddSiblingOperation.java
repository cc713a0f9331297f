/*
 * Inserts a new field beside the selected field, under the same parent and at the selected field's
 * position, once the user names it and picks its values in a dialog. It also undoes and redoes
 * that insertion. As in the child variant, execute, undo and redo run their workers through the
 * composite's runInUi. Each history entry keeps the selected anchor together with the new node.
 * Undo and redo move only the new node, and they use the anchor's name in the log. The composite
 * must implement UiExecutor, EditorPage and ModelHolder, because every path casts it to those
 * types.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.listeners.DialogMode;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.NewFieldDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.WizardDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.EditorPage;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelHolder;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiExecutor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.SqlType2;

public class AddSiblingOperation implements Operation {

    public static final UUID operationId = UUID.randomUUID();

    private final Composite composite;

    /**
     * The first element of each pair is the anchor and the second is the inserted sibling; only
     * the second ever changes place in the tree.
     */
    private final UndoStack<Pair<FieldNode, FieldNode>> history = new UndoStack<>();

    public static AddSiblingOperation create(Composite composite) {
        return new AddSiblingOperation(composite);
    }

    private AddSiblingOperation(Composite composite) {
        this.composite = composite;
    }


    @Override
    public boolean execute() {
        // Starts false, and execute returns what the task set by the time runInUi returns.
        AtomicBoolean result = new AtomicBoolean(false);
        ((UiExecutor) composite).runInUi(() -> {
            boolean ok = this.addSibling();
            result.set(ok);
        });
        return result.get();
    }

    private boolean addSibling() {
        FieldNode prev = ((EditorPage) composite).getViewerHolder().getSelectedField();
        // There is no fallback here: without a selected field, no dialog opens and execute reports
        // failure.
        if (prev == null) {
            return false;
        }
        Optional<FieldNode> opt = addSiblingField(prev);
        if (opt.isPresent()) {
            FieldNode curr = opt.get();
            // The anchor is kept with the new node so that later log entries can name it.
            history.push(Pair.create(prev, curr));

            var log = ((ModelHolder) composite).getContext().getHistory().getLog();
            log.add(LogEntry.forField("Add sibling field '" + curr.getColumn().getName() + "'", prev.getColumn().getName()));

            return true;
        }
        return false;
    }

    protected Optional<FieldNode> addSiblingField(FieldNode prev) {
        if (prev == null) {
            return Optional.empty();
        }

        // The new node shares the anchor's parent and is inserted at the anchor's position. The
        // source root has no parent, so it can have no sibling.
        FieldNode parent = prev.getParent();
        if (parent == null) {
            // Shows this notice and then stops, without opening the field dialog.
            MessageDialogs.showInfo(composite.getShell(), "Add Sibling Field",
                    "The source collection can't have a sibling. Select a field, or add a child field instead.");
            return Optional.empty();
        }
        // placeholder column; replaced with the entered name once the dialog is confirmed
        FieldNode curr = new FieldNode(parent, new SqlColumn(null, "", SqlType2.FIELD));
        WizardDialog dlg = new NewFieldDialog(composite.getShell(), curr)
                .setMode(DialogMode.ADD_SIBLING)
                .build();
        if (dlg.open() != Window.OK) {
            // On cancel the placeholder is dropped and never enters the tree.
            return Optional.empty();
        }
        String name = dlg.getFieldName();
        List<String> selection = dlg.getSelectedItems();
        // The LinkedHashSet drops duplicate selections but keeps their order, so [x, y, x] becomes
        // [x, y].
        curr.setColumn(new SqlColumn(null, name, SqlType2.FIELD))
                .setValues(new LinkedHashSet<>(selection), false)
                .refresh();
        parent.insertChild(curr, prev.getPosition());

        ((EditorPage) composite).getViewerHolder().addField(curr);
        return Optional.of(curr);
    }

    @Override
    public void undo() {
        ((UiExecutor) composite).runInUi(this::undoAddSibling);
    }

    private void undoAddSibling() {
        Optional<Pair<FieldNode, FieldNode>> opt = history.popUndo();
        if (opt.isEmpty()) {
            return;
        }
        FieldNode left = opt.get().getFirst();
        FieldNode right = opt.get().getSecond();
        FieldNode parent = right.getParent();
        // Only the sibling leaves the tree; the anchor stays where it is.
        parent.removeChild(right);

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.forField("Undo: Add sibling field '" + right.getColumn().getName() + "'", left.getColumn().getName()));
    }

    @Override
    public void redo() {
        ((UiExecutor) composite).runInUi(this::redoAddSibling);
    }

    private void redoAddSibling() {
        Optional<Pair<FieldNode, FieldNode>> opt = history.popRedo();
        if (opt.isEmpty()) {
            return;
        }
        FieldNode left = opt.get().getFirst();
        FieldNode right = opt.get().getSecond();
        FieldNode parent = right.getParent();
        // Reinserts the sibling at the position the node itself reports.
        parent.insertChild(right, right.getPosition());

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.forField("Redo: Add sibling field '" + right.getColumn().getName() + "'", left.getColumn().getName()));
    }
}
