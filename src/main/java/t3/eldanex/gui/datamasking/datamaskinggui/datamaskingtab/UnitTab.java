/*
 * Builds the editor for one masking unit and keeps it in step with that unit. The header edits the
 * target and the flags, the toolbar runs operations from the operations map by id, and the tree
 * viewer with the rule panel shows and edits fields. Every path ends in showUnit, which copies the
 * unit's state into the widgets under the updating flag, reloads or refreshes the tree, rebuilds
 * the log, sets the undo and redo buttons and tells the owner tab. Operations that succeed are
 * pushed on the unit's undo stack, and unit changes from any thread arrive through onModelChanged
 * and are redrawn later on the UI thread.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.AddChildOperation;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.AddSiblingOperation;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.ChangeSourceOperation;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.FieldOperation;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.Operation;
import t3.eldanex.gui.datamasking.datamaskinggui.listeners.DataMaskingPanel;
import t3.utils.ModelListener;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.ItemUtils;

/**
 * The editor of one unit: source and target, the field tree with each field's rule, the rule
 * panel of the selected field and the change log. Field changes are undoable operations.
 */
public class UnitTab extends Composite implements UiExecutor, EditorPage, ModelHolder, SelectionProvider, ModelListener, OperationHost {

	private final MaskingContext unit;
	private final DataMaskingTab owner;
	/**
	 * Each id maps to one instance made for this tab, and that same instance is pushed on the undo
	 * stack every time it runs.
	 */
	private final Map<UUID, Operation> operations = new LinkedHashMap<>();
	private final Label sourceLabel;
	private final Text targetDatabaseText;
	private final Text targetCollectionText;
	private final Button enabledButton;
	private final Button dropTargetButton;
	private final ToolItem undoItem;
	private final ToolItem redoItem;
	private final ViewerHolder viewerHolder;
	private final DataMaskingPanel rulePanel;
	private final org.eclipse.swt.widgets.List logList;
	/**
	 * True while showUnit writes the target fields, so the Modify events that setText raises are
	 * not taken as user edits.
	 */
	private boolean updating;

	public UnitTab(Composite parent, MaskingContext unit, DataMaskingTab owner) {
		super(parent, SWT.NONE);
		this.unit = unit;
		this.owner = owner;
		setLayout(new GridLayout(1, false));

		Composite header = new Composite(this, SWT.NONE);
		// Six columns for three label-field pairs; each checkbox spans three of them.
		header.setLayout(new GridLayout(6, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(header, SWT.NONE).setText("Source:");
		sourceLabel = new Label(header, SWT.NONE);
		sourceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(header, SWT.NONE).setText("Target database:");
		targetDatabaseText = new Text(header, SWT.BORDER);
		targetDatabaseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(header, SWT.NONE).setText("Target collection:");
		targetCollectionText = new Text(header, SWT.BORDER);
		targetCollectionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every keystroke in either field writes the whole target, both parts trimmed.
		targetDatabaseText.addListener(SWT.Modify, e -> targetEdited());
		targetCollectionText.addListener(SWT.Modify, e -> targetEdited());
		enabledButton = check(header, "Enabled (runs with \"Run enabled units\")", 3);
		// Reads the button state after the click; the unit fires only if the flag changed.
		enabledButton.addListener(SWT.Selection, e -> unit.setEnabled(enabledButton.getSelection()));
		dropTargetButton = check(header, "Empty the target collection before writing", 3);
		dropTargetButton.addListener(SWT.Selection, e -> unit.setDropTarget(dropTargetButton.getSelection()));

		// Each operation is built with this tab as its host and keyed by its class's operationId.
		operations.put(AddChildOperation.operationId, AddChildOperation.create(this));
		operations.put(AddSiblingOperation.operationId, AddSiblingOperation.create(this));
		operations.put(ChangeSourceOperation.operationId, ChangeSourceOperation.create(this));
		operations.put(FieldOperation.operationId, FieldOperation.create(this));

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		tool(toolBar, "Add field", "Add a field under the selected one", AddChildOperation.operationId);
		tool(toolBar, "Add sibling", "Add a field next to the selected one", AddSiblingOperation.operationId);
		tool(toolBar, "Change source...", "Take the documents from another collection", ChangeSourceOperation.operationId);
		// Apply rule is not in the operations map; its clicks go to an ActionSelectionListener
		// given this tab.
		ToolItem apply = new ToolItem(toolBar, SWT.PUSH);
		apply.setText("Apply rule");
		apply.setToolTipText("Give the selected field the rule entered on the right");
		apply.addSelectionListener(new ActionSelectionListener(this));
		new ToolItem(toolBar, SWT.SEPARATOR);
		undoItem = new ToolItem(toolBar, SWT.PUSH);
		undoItem.setText("Undo");
		undoItem.addListener(SWT.Selection, e -> undo());
		redoItem = new ToolItem(toolBar, SWT.PUSH);
		redoItem.setText("Redo");
		redoItem.addListener(SWT.Selection, e -> redo());

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// SINGLE selection, so the rule panel works on at most one field at a time.
		TreeViewer viewer = new TreeViewer(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new FieldContentProvider());
		column(viewer, "Field", 220, node -> node.getName() + (node.isAdded() ? " (added)" : ""));
		// The root row shows nothing or a warning, chosen by its validity flag, while other rows
		// show their rule text; the cast requires the root to be a SourceNode.
		column(viewer, "Rule", 260, node -> node.isRoot() ? (((SourceNode) node).isValid() ? "" : "source not available") : node.describeRule());
		viewerHolder = new ViewerHolder(viewer, unit);
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout(1, false));
		rulePanel = new DataMaskingPanel(right, this);
		rulePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		new Label(right, SWT.NONE).setText("Changes:");
		logList = new org.eclipse.swt.widgets.List(right, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		logList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The tree gets 55 parts of the width, the right side 45.
		sash.setWeights(55, 45);
		// Selecting a tree row loads that field into the rule panel.
		viewer.addSelectionChangedListener(e -> rulePanel.setField(viewerHolder.getSelectedField()));

		// Registered only after all widgets exist, since a change leads to showUnit; removed on
		// dispose so the unit stops calling a closed tab.
		unit.addListener(this);
		addDisposeListener(e -> unit.removeListener(this));
		// The root becomes the first input and selection, then the first full render follows.
		viewerHolder.selectSource(unit.getRoot());
		showUnit();
	}

	/**
	 * Checkbox spanning span columns of the header grid.
	 */
	private static Button check(Composite parent, String text, int span) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, span, 1));
		return button;
	}

	private void tool(ToolBar toolBar, String text, String toolTip, UUID operationId) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(text);
		item.setToolTipText(toolTip);
		item.addListener(SWT.Selection, e -> runOperation(operationId));
	}

	private interface Text2 {
		String text(FieldNode node);
	}

	/**
	 * Labels come from the text function; the foreground is dark blue for any field that has a
	 * rule other than KEEP or was added.
	 */
	private static void column(TreeViewer viewer, String title, int width, Text2 text) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.text((FieldNode) element);
			}

			@Override
			public Color getForeground(Object element) {
				FieldNode node = (FieldNode) element;
				// Null keeps the default color, e.g. for a scanned field left on KEEP.
				return node.getRule() == MaskingRule.KEEP && !node.isAdded() ? null
						: viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
			}
		});
	}

	/**
	 * The viewer input is an array of roots; below that, rows come straight from the FieldNode
	 * tree.
	 */
	private static final class FieldContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			// The input must be an Object array; showUnit reads it back the same way.
			return (Object[]) input;
		}

		@Override
		public Object[] getChildren(Object parent) {
			return ((FieldNode) parent).getChildren().toArray();
		}

		@Override
		public Object getParent(Object element) {
			return ((FieldNode) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			return !((FieldNode) element).getChildren().isEmpty();
		}
	}

	public MaskingContext getUnit() {
		return unit;
	}

	@Override
	public MaskingContext getContext() {
		return unit;
	}

	@Override
	public ViewerHolder getViewerHolder() {
		return viewerHolder;
	}

	@Override
	public DataMaskingPanel getRulePanel() {
		return rulePanel;
	}

	@Override
	public void runInUi(Runnable task) {
		ItemUtils.runInUi(task);
	}

	/** The collections and views selected in the connection tree. */
	@Override
	public List<?> getSelectedItems() {
		// Keeps only collection and schema source nodes; no window or no tab state gives an empty
		// list.
		List<Object> items = new ArrayList<>();
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		if (window != null && window.getTabState() != null) {
			for (Object node : window.getTabState().getSelectedNodes()) {
				if (node instanceof CollectionNode || node instanceof SchemaSource) {
					items.add(node);
				}
			}
		}
		return items;
	}

	@Override
	public void runOperation(UUID operationId) {
		// Changing the source needs an open source connection; without one an error is shown and
		// nothing runs or redraws.
		if (operationId.equals(ChangeSourceOperation.operationId) && unit.getConnection() == null) {
			MessageDialogs.showError(getShell(), "No MongoDB Source Connection", "Please select a MongoDB source connection before changing the source.");
			return;
		}
		Operation operation = operations.get(operationId);
		// Only an operation that reports success is pushed, which also clears redo; an unknown id
		// is ignored, but the view still redraws.
		if (operation != null && operation.execute()) {
			unit.getHistory().getOperations().push(operation);
		}
		showUnit();
	}

	@Override
	public void undo() {
		// An empty undo side only redraws; otherwise the entry moves to the redo side before its
		// undo runs.
		unit.getHistory().getOperations().popUndo().ifPresent(Operation::undo);
		showUnit();
	}

	@Override
	public void redo() {
		unit.getHistory().getOperations().popRedo().ifPresent(Operation::redo);
		showUnit();
	}

	/** A change of the unit (maybe from a scan thread) is shown on the UI thread. */
	@Override
	public void onModelChanged(Object model) {
		// Passes false, so the rule panel is reloaded only if the selected field differs from the
		// one it shows.
		ItemUtils.runLater(this, () -> showUnit(false));
	}

	private void targetEdited() {
		// Ignored while showUnit fills the fields, otherwise the refresh would write the target
		// back and fire another change.
		if (!updating) {
			unit.setTarget(targetDatabaseText.getText().trim(), targetCollectionText.getText().trim());
		}
	}

	private void showUnit() {
		showUnit(true);
	}

	/** Shows the unit; resetPanel reloads the rule panel even for the same field. */
	private void showUnit(boolean resetPanel) {
		// A task queued by runLater can arrive after the tab has been closed.
		if (isDisposed()) {
			return;
		}
		// The finally clears the flag even if a widget call throws, so later user edits are not
		// ignored.
		updating = true;
		try {
			sourceLabel.setText(unit.getLocation().toString());
			setText(targetDatabaseText, unit.getTargetRef().getDatabaseName());
			setText(targetCollectionText, unit.getTargetRef().getCollectionName());
			enabledButton.setSelection(unit.isEnabled());
			dropTargetButton.setSelection(unit.isDropTarget());
		} finally {
			updating = false;
		}
		TreeViewer viewer = viewerHolder.getTreeViewer();
		Object[] input = (Object[]) viewer.getInput();
		// A different root, e.g. after the source changed, needs new input and selection; the same
		// root only needs a refresh.
		if (input == null || input.length == 0 || input[0] != unit.getRoot()) {
			viewerHolder.selectSource(unit.getRoot());
		} else {
			viewer.refresh();
		}
		FieldNode selected = viewerHolder.getSelectedField();
		// Example: a background change with the same field selected leaves the panel alone, while
		// a toolbar action always reloads it.
		if (resetPanel || selected != rulePanel.getField()) {
			rulePanel.setField(selected);
		}
		List<LogEntry> log = unit.getHistory().getLog();
		// The whole log is rebuilt each time and then scrolled to its newest line.
		logList.setItems(log.stream().map(LogEntry::toString).toArray(String[]::new));
		if (!log.isEmpty()) {
			logList.setTopIndex(log.size() - 1);
		}
		undoItem.setEnabled(unit.getHistory().getOperations().canUndo());
		redoItem.setEnabled(unit.getHistory().getOperations().canRedo());
		// Lays the header out again because the source label's text may have changed length.
		sourceLabel.getParent().layout(true);
		if (owner != null) {
			// The owner may be null; otherwise it refreshes its own controls after every redraw.
			owner.refreshControls();
		}
	}

	private static void setText(Text text, String value) {
		String shown = value == null ? "" : value;
		// Writes only on a real difference, so an equal value raises no Modify event.
		if (!text.getText().equals(shown)) {
			text.setText(shown);
		}
	}
}
