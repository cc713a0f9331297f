/*
 * Switches the data masking unit to a different source collection or schema and records what was
 * shown before and after, so that the switch can be undone and redone. The source comes either
 * from the single node selected in the connection tree or, when nothing is selected, from a source
 * dialog. In both cases a confirmation dialog first asks whether to rescan and build a new default
 * configuration or to keep the current one. setSource registers the source descriptors and then
 * either starts a rescan through refreshTree or creates a root node directly. Each history entry
 * pairs a snapshot taken before the change with one taken after it. The after-snapshot's node may
 * be filled in later: by the scan callback, or by a UI task that falls back to the tree's root.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.listeners.SourceConfig;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.SourceDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.SourceKind;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingContext;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.EditorPage;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelHolder;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SelectionProvider;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceDescriptor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiExecutor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ViewerHolder;
import t3.task.DataScanner;
import t3.utils.ModelListener;
import t3.utils.gui.dialogs.DialogResult;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.swt.ItemUtils;

public class ChangeSourceOperation implements Operation {

    private final Composite composite;

    public static final UUID operationId = UUID.randomUUID();

    /**
     * Each pair holds (before, after); undo restores the first element and redo restores the
     * second.
     */
    private final UndoStack<Pair<SourceSnapshot, SourceSnapshot>> history = new UndoStack<>();

    public static ChangeSourceOperation create(Composite composite) {
        return new ChangeSourceOperation(composite);
    }

    private ChangeSourceOperation(Composite composite) {
        this.composite = composite;
    }

    @Override
    public boolean execute() {
        // Unlike the field operations this flag starts true, so execute reports success if the
        // task has not run by the time runInUi returns.
        AtomicBoolean result = new AtomicBoolean(true);
        ((UiExecutor) composite).runInUi(() -> {
            boolean ok = this.changeSource();
            result.set(ok);
        });
        return result.get();
    }

    @Override
    public void undo() {
        ((UiExecutor) composite).runInUi(this::undoChange);
    }

    private void undoChange() {
        Optional<Pair<SourceSnapshot, SourceSnapshot>> opt = history.popUndo();
        if (opt.isEmpty()) {
            return;
        }
        SourceSnapshot beforeChange = opt.get().getFirst();
        SourceConfig prev = beforeChange.source;
        // With both flags false, setSource only registers the descriptor and builds a fresh root;
        // the two lines below then replace that root with the node saved in the snapshot.
        setSource(prev.getSchema(), prev.getSourceName(), prev.getConnectionId(), false, false, null);

        ((ModelHolder) composite).getContext().setNode(beforeChange.node);
        ((EditorPage) composite).getViewerHolder().selectSource(beforeChange.node);

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.of("Undo: Changed source collection to: " + prev.getDisplayName()));
    }

    @Override
    public void redo() {
        ((UiExecutor) composite).runInUi(this::redoChange);
    }

    private void redoChange() {
        Optional<Pair<SourceSnapshot, SourceSnapshot>> opt = history.popRedo();
        if (opt.isEmpty()) {
            return;
        }
        SourceSnapshot afterChange = opt.get().getSecond();
        SourceConfig next = afterChange.source;
        // Same order as undo: setSource first, then the saved after-node overrides the root
        // setSource created.
        setSource(next.getSchema(), next.getSourceName(), next.getConnectionId(), false, false, null);
        ((ModelHolder) composite).getContext().setNode(afterChange.node);
        ((EditorPage) composite).getViewerHolder().selectSource(afterChange.node);

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.of("Redo: Changed source collection to: " + next.getDisplayName()));
    }

    private boolean changeSource() {
        Shell parent = composite.getShell();
        List<?> selection = ((SelectionProvider) composite).getSelectedItems();
        if (selection.isEmpty()) {
            // pick a database object
            return chooseSource(parent);
        }
        // user picked something: require confirmation
        return applySource(parent, selection);
    }

    private boolean applySource(Shell parent, List<?> selection) {
        // Zero or several selected items are rejected without any message; only exactly one item
        // can go on.
        if (selection.size() != 1) {
            return false;
        }
        Object selected = selection.get(0);
        if (!(selected instanceof ConnectionTreeNode)) {
            return false;
        }
        ConnectionTreeNode selectedNode = (ConnectionTreeNode) selected;

        // Only collection and schema nodes can serve as a masking source; any other tree node gets
        // this message.
        if (!(selectedNode instanceof CollectionNode) && !(selectedNode instanceof SchemaSource)) {
            MessageDialogs.showMessage(parent, "Invalid Data Masking Source",
                    "The type of the selected source is not compatible with Data Masking");
            return false;
        }

        // The node's connection id must equal the id of the context's current connection, so
        // switching to another connection is refused here.
        if (!selectedNode.getConnectionInfo().getId().equals(((ModelHolder) composite).getContext().getConnection().getId())) {
            MessageDialogs.showMessage(parent, "Invalid Data Masking Source",
                    "[OPERATION NOT SUPPORTED] The selected source belongs to a different connection.");
            return false;
        }

        DialogResult dialogResult = askSourceChange(parent);
        if (dialogResult == null) {
            return false;
        }

        MaskingContext context = ((ModelHolder) composite).getContext();
        // Built before setSource runs, so it still describes the current source.
        SourceConfig prev = SourceConfig.of(context.getConnection().getId(),
                context.getSourceRef().getSchema(),
                context.getSourceRef().getSourceName());

        // state before the change, for undo
        SourceSnapshot prevState = new SourceSnapshot();
        prevState.source = prev;
        // The current root, captured before setSource can replace it.
        prevState.node = context.getSourceTree().getRoot();

        // This cast relies on the collection or schema node also being a DataSource.
        DataSource dataSource = (DataSource) selectedNode;
        SourceSnapshot currState = new SourceSnapshot();
        // registerMasked is true on this path, so a masked descriptor is added too; the rescan
        // happens only when the user picked the create-new-configuration option.
        setSource(dataSource.getSchema(),
                dataSource.getName(),
                dataSource.getConnectionInfo().getId(),
                true,
                dialogResult.optionIndex == SourceChoice.CREATE_NEW_CONFIGURATION.getIndex(),
                currState);

        SourceConfig next = SourceConfig.of(dataSource.getConnectionInfo().getId(), dataSource.getSchema(),
                dataSource.getName());
        // currState is filled on the UI thread; a rescan sets its node when the scan is done. The
        // pushed pair holds this same object.
        ItemUtils.runOnUi(() -> {
            currState.source = next;
            if (currState.node == null)
                currState.node = context.getSourceTree().getRoot();
        });
        // Pushed before the UI task or the scan callback may have filled currState; undo and redo
        // read whatever the object holds when they run.
        history.push(Pair.create(prevState, currState));

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.of("Changed source collection to: " + next.getDisplayName()));
        return true;
    }

    private DialogResult askSourceChange(Shell parent) {
        // The options are listed in the enum's declaration order, because EnumSet iterates that
        // way. The comparisons against getIndex assume each choice's index equals its place in
        // this list.
        DialogResult dialogResult = MessageDialogs.ask(parent,
                "Data Masking: Source Change",
                "You are changing the source of this Data Masking unit: do you want to scan the new source and create a default data masking configuration, or do you want to keep the current one?",
                0,
                new String[]{IDialogConstants.OK_LABEL, "Cancel"},
                0,
                "",
                EnumSet.allOf(SourceChoice.class).stream()
                        .map(SourceChoice::getDescription)
                        .toArray(String[]::new),
                SourceChoice.DEFAULT.getIndex());
        // Only the first button, OK, lets the change go on; Cancel or any other button yields
        // null, and callers treat null as an abort.
        if (dialogResult.buttonIndex != 0) {
            return null;
        }
        return dialogResult;

    }

    private boolean chooseSource(Shell parent) {
        // On this path the configuration question comes before the source dialog, so cancelling
        // either dialog leaves the source unchanged.
        DialogResult dialogResult = askSourceChange(parent);
        if (dialogResult == null) {
            return false;
        }

        MaskingContext context = ((ModelHolder) composite).getContext();
        SourceConfig prev = SourceConfig.of(context.getConnection().getId(),
                context.getSourceRef().getSchema(),
                context.getSourceRef().getSourceName());

        // Opened with the current source prefilled; setEditable(false) is applied before the
        // dialog opens.
        SourceDialog dlg = new SourceDialog(parent, SourceKind.SOURCE, prev);
        dlg.setEditable(false);
        if (dlg.open() != Window.OK) {
            return false;
        }

        // state before the change, for undo
        SourceSnapshot prevState = new SourceSnapshot();
        // Read again from the context, with the same values as prev, since nothing has changed
        // yet.
        prevState.source = SourceConfig.of(context.getConnection().getId(),
                context.getSourceRef().getSchema(),
                context.getSourceRef().getSourceName());
        prevState.node = context.getSourceTree().getRoot();

        SourceConfig selected = dlg.getResult();

        SourceSnapshot currState = new SourceSnapshot();
        // registerMasked is true here as well; the rescan runs only for the
        // create-new-configuration option.
        setSource(selected.getSchema(), selected.getSourceName(), selected.getConnectionId(),
                true,
                dialogResult.optionIndex == SourceChoice.CREATE_NEW_CONFIGURATION.getIndex(),
                currState);

        ItemUtils.runOnUi(() -> {
            // The dialog's result becomes the after-state source, and the root is the fallback
            // node if no scan callback has set one yet.
            currState.source = selected;
            if (currState.node == null)
                currState.node = context.getSourceTree().getRoot();
        });
        history.push(Pair.create(prevState, currState));

        var log = ((ModelHolder) composite).getContext().getHistory().getLog();
        log.add(LogEntry.of("Changed source collection to: " + selected.getDisplayName()));

        return true;
    }

    private void setSource(String scName, String srcName, UUID connId, boolean registerMasked,
                           boolean newMasking, SourceSnapshot after) {
        MaskingContext context = ((ModelHolder) composite).getContext();

        // The plain source descriptor is added on every call, including from undo and redo.
        context.addDescriptor(new SourceDescriptor(scName, srcName, connId));
        if (registerMasked) {
            // The masked target keeps the schema and appends "_masked" to the name, so a source
            // "customers" gets "customers_masked".
            SourceDescriptor msk = new SourceDescriptor(scName, srcName + "_masked", connId);
            context.addMaskedDescriptor(msk);
        }

        if (newMasking) {
            // this will add a new root item to the tree
            refreshTree(after);
        } else {
            // Without a rescan, a root named after the source is created in the existing tree, set
            // on the context and selected in the viewer; after is not touched in this branch.
            SourceNode root = SourceNode.create(context.getSourceTree(), srcName);
            context.setNode(root);
            ((EditorPage) composite).getViewerHolder().selectSource(root);
        }
    }

    /** Rescans the source; the new root also goes into the snapshot after the change, if given. */
    private void refreshTree(SourceSnapshot after) {
        MaskingContext context = ((ModelHolder) composite).getContext();

        ViewerHolder viewers = ((EditorPage) composite).getViewerHolder();

        // The scan calls back with the root column; the column is wrapped as the new source node.
        BiConsumer<SqlColumn, List<String>> callback = (root, roots) -> {
            SourceNode node = new SourceNode(root);
            if (after != null)
                after.node = node;
            // The composite is detached as a listener while the node is set, so setNode does not
            // notify it, and then reattached.
            context.removeListener((ModelListener) composite);
            context.setNode(node);
            // The viewer's input is replaced on the UI thread with a one-element array that holds
            // just the new root.
            ItemUtils.runOnUi(() -> viewers.getTreeViewer().setInput(new SourceNode[]{node}));
            context.addListener((ModelListener) composite);
        };
        // Scans the schema and source name held by the context's source reference at this point.
        DataScanner.scan(composite, ((ModelHolder) composite).getContext().getConnection(),
                context.getSourceRef().getSchema(), context.getSourceRef().getSourceName(), callback);
    }
}
