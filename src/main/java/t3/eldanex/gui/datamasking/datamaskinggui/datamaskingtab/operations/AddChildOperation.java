/*
 * Adds a child field under the selected tree field, or under a fallback field when nothing is
 * selected, once the user names it and picks its values in a dialog. It also undoes and redoes
 * that insertion. execute, undo and redo each pass their work to the composite's runInUi. The
 * private workers then change the field tree, tell the viewer and append to the context's history
 * log. Every added node goes onto one UndoStack, which popUndo and popRedo walk in turn. The
 * composite must also implement UiExecutor, EditorPage and ModelHolder, because every path casts
 * it to those types.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.listeners.DialogMode;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.NewFieldDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.WizardDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.EditorPage;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldObserver;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelHolder;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiExecutor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlType2;

public class AddChildOperation implements Operation {

    /**
     * Generated once when the class loads, so the id is new on each run of the program.
     */
    public static final UUID operationId = UUID.randomUUID();

    private final Composite composite;

    /**
     * Holds the added child nodes: undo removes the node popped for undo, and redo reinserts the
     * node popped for redo.
     */
    private final UndoStack<FieldNode> history = new UndoStack<>();

    public static AddChildOperation create(Composite composite) {
        return new AddChildOperation(composite);
    }

    private AddChildOperation(Composite composite) {
        this.composite = composite;
    }

    @Override
    public boolean execute() {
        // The task sets this flag, and execute returns whatever it holds once runInUi returns, so
        // it stays false if the task has not run by then.
        AtomicBoolean result = new AtomicBoolean(false);
        ((UiExecutor) composite).runInUi(() -> {
            boolean ok = this.addChild();
            result.set(ok);
        });
        return result.get();
    }

    private boolean addChild() {
        FieldNode field = ((EditorPage) composite).getViewerHolder().getSelectedField();
        // The fallback is used only when nothing is selected; with neither field, no dialog opens
        // and the operation reports failure.
        if (field == null) {
            field = ((EditorPage) composite).getViewerHolder().getFallbackField();
            if (field == null) {
                return false;
            }
        }
        Optional<FieldNode> opt = addChildField(field);
        if (opt.isPresent()) {
            FieldNode node = opt.get();
            // Only confirmed additions reach the history, so a cancelled dialog leaves nothing to
            // undo.
            history.push(node);

            var log = ((ModelHolder) composite).getContext().getHistory().getLog();
            log.add(LogEntry.forField("Add child field '" + node.getColumn().getName() + "'", node.getParent().getColumn().getName()));

            return true;
        }
        return false;
    }

    @Override
    public void undo() {
        ((UiExecutor) composite).runInUi(this::undoAddChild);
    }

    private void undoAddChild() {
        Optional<FieldNode> opt = history.popUndo();
        if (opt.isEmpty()) {
            return;
        }
        FieldNode child = opt.get();
        FieldNode parent = child.getParent();
        // The removed node is the one redo later reinserts, using the position it reports through
        // getPosition.
        parent.removeChild(child);

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.forField("Undo: Add child field '" + child.getColumn().getName() + "'", child.getParent().getColumn().getName()));
    }

    @Override
    public void redo() {
        ((UiExecutor) composite).runInUi(this::redoAddChild);
    }

    private void redoAddChild() {
        Optional<FieldNode> opt = history.popRedo();
        if (opt.isEmpty()) {
            return;
        }
        FieldNode child = opt.get();
        FieldNode parent = child.getParent();
        // Reinserts at the child's reported position, not through the prepend/append choice the
        // dialog offered.
        parent.insertChild(child, child.getPosition());

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.forField("Redo: Add child field '" + child.getColumn().getName() + "'", parent.getColumn().getName()));
    }

    protected Optional<FieldNode> addChildField(FieldNode curr) {
        if (curr == null) {
            return Optional.empty();
        }
        // The placeholder's name is empty until the dialog is confirmed; the dialog is given this
        // node before the node is in the tree.
        FieldNode child = new FieldNode(curr, new SqlColumn(null, "", SqlType2.FIELD));
        WizardDialog dlg = new NewFieldDialog(composite.getShell(), child)
                .setMode(DialogMode.ADD_CHILD)
                .build();
        if (dlg.open() != Window.OK) {
            // On cancel the placeholder's observer is cleared and the node is never inserted.
            child.setObserver((FieldObserver) null);
            return Optional.empty();
        }
        String name = dlg.getFieldName();
        List<String> selection = dlg.getSelectedItems();
        // The LinkedHashSet drops duplicate selections but keeps the order the dialog returned, so
        // [a, b, a] becomes [a, b].
        child.setColumn(new SqlColumn(null, name, SqlType2.FIELD))
                .setValues(new LinkedHashSet<>(selection), false)
                .refresh();
        // The boolean passed is the negation of the dialog's prepend choice.
        curr.insertChild(child, !dlg.isPrepend());

        ((EditorPage) composite).getViewerHolder().addField(child);
        return Optional.of(child);
    }
}
