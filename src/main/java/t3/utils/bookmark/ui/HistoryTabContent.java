/*
 * One tab of the manager dialog. createContents builds a button row, then a vertical sash with the
 * history table above a preview pane, and fills the table from the HistoryProvider. Selection
 * changes drive the preview and the Save and Delete buttons. The table's mouse adapter and the
 * save button's adapter are given this object. Loading or applying passes the first selected entry
 * to a callback and closes the window, while deleting and clearing change the provider and reload
 * the table.
 */
package t3.utils.bookmark.ui;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.PreviewPane;
import t3.eldanex.gui.query.HistoryProvider;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.NounForms;
import t3.utils.bookmarks.manager.ui.ManagerAction;

/**
 * The history tab of the manager dialog: the queries run lately, newest first. Load (or a
 * double-click) puts one into the editor; "Save as query" hands it to the editor's save callback,
 * which stores it as a saved query; Delete and Clear edit the history.
 */
public class HistoryTabContent implements ManagerTabContent {

	/**
	 * Formats run times in the system's default time zone, seconds included.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	private final HistoryBookmarkManagerDialog window;
	private final ManagerTab tabKind;
	private final HistoryProvider history;
	private final BiConsumer onApply;
	private final BiConsumer onLoad;
	private final BiConsumer onSave;
	private final BookmarkTabContent bookmarks;
	/**
	 * Held as a raw Optional; only a Predicate inside it filters the rows, and any other content
	 * is ignored.
	 */
	private final Optional selectionFilter;
	private final NounForms queryType;

	private Composite composite;
	private TableViewer table;
	private PreviewPane preview;
	private Button saveButton;
	private Button deleteButton;

	public HistoryTabContent(HistoryBookmarkManagerDialog window, ManagerTab tabKind, HistoryProvider history,
			BiConsumer onApply, BiConsumer onLoad, BiConsumer onSave, BookmarkTabContent bookmarks,
			Optional selectionFilter) {
		this.window = window;
		this.tabKind = tabKind;
		this.history = history;
		this.onApply = onApply;
		this.onLoad = onLoad;
		this.onSave = onSave;
		this.bookmarks = bookmarks;
		// A null filter is treated as no filter.
		this.selectionFilter = selectionFilter == null ? Optional.empty() : selectionFilter;
		this.queryType = ManagerTab.getQueryType(tabKind);
	}

	@Override
	public NounForms getItemLabel() {
		return queryType;
	}

	@Override
	public Composite createContents(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(10, 10).spacing(10, 5).applyTo(composite);
		// The button row must exist before the table, since the table's setup disables saveButton
		// and deleteButton.
		createPanel(composite);
		SashForm sash = new SashForm(composite, SWT.VERTICAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
		createTable(sash);
		Composite previewBox = new Composite(sash, SWT.BORDER);
		GridLayoutFactory.fillDefaults().applyTo(previewBox);
		preview = new PreviewPane(previewBox, tabKind);
		// The table gets 60 percent of the height and the preview 40 percent.
		sash.setWeights(60, 40);
		// The table is filled last, since reloadItems does nothing until the table exists.
		reloadItems();
		return composite;
	}

	@Override
	public void createPanel(Composite parent) {
		Composite buttons = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(buttons);
		saveButton = new Button(buttons, SWT.PUSH);
		saveButton.setText("&Save as " + queryType + "...");
		saveButton.addSelectionListener(new SecondarySelectionAdapter(this));
		deleteButton = new Button(buttons, SWT.PUSH);
		deleteButton.setText("&Delete");
		deleteButton.addListener(SWT.Selection, e -> deleteSelected());
		Button clear = new Button(buttons, SWT.PUSH);
		clear.setText("&Clear history");
		clear.addListener(SWT.Selection, e -> {
			// The history is cleared and the table reloaded only after the user confirms.
			if (confirmClear(composite, "the history")) {
				history.clearHistory();
				reloadItems();
			}
		});
	}

	private void createTable(Composite parent) {
		table = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.getTable().setHeaderVisible(true);
		table.setContentProvider(ArrayContentProvider.getInstance());
		TableViewerColumn text = new TableViewerColumn(table, SWT.NONE);
		text.getColumn().setText(queryType.toString().substring(0, 1).toUpperCase() + queryType.toString().substring(1));
		text.getColumn().setWidth(420);
		text.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Runs of whitespace, newlines included, become single spaces, and texts over 200
				// characters are cut to 200 plus "...", so a 250-character query shows as 203
				// characters.
				String t = element.toString().strip().replaceAll("\\s+", " ");
				return t.length() > 200 ? t.substring(0, 200) + "..." : t;
			}
		});
		TableViewerColumn time = new TableViewerColumn(table, SWT.NONE);
		time.getColumn().setText("Run at");
		time.getColumn().setWidth(150);
		time.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				QueryBookmark q = (QueryBookmark) element;
				// Entries with no modification time show an empty cell.
				return q.getLastModified() == null ? "" : TIME.format(q.getLastModified());
			}
		});
		table.getTable().addMouseListener(new PrimaryMouseAdapter(this));
		table.addSelectionChangedListener(e -> {
			List items = getSelectedItems();
			// The preview shows a query only when exactly one row is selected; no rows or several
			// rows show the hint.
			if (items.size() == 1)
				preview.updatePreview((QueryBookmark) items.get(0));
			else
				preview.showPreviewHint();
			// Save works on one entry, Delete on any number of entries.
			saveButton.setEnabled(items.size() == 1);
			deleteButton.setEnabled(!items.isEmpty());
		});
		saveButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void reloadItems() {
		// Does nothing before createContents or after the table is disposed.
		if (table == null || table.getTable().isDisposed())
			return;
		// The provider's list is copied, so filtering cannot change it.
		List<QueryBookmark> items = new ArrayList<>(history.getHistoryItems());
		if (selectionFilter.isPresent() && selectionFilter.get() instanceof Predicate p)
			items.removeIf(q -> !p.test(q));
		table.setInput(items);
	}

	@Override
	public void refresh() {
		reloadItems();
	}

	@Override
	public List getSelectedItems() {
		// Gives an empty list when there is no live table, so the action methods see no selection.
		if (table == null || table.getTable().isDisposed())
			return List.of();
		return ((IStructuredSelection) table.getSelection()).toList();
	}

	/** Double-click or Load: the selected query goes into the editor and the dialog closes. */
	void onPrimaryAction() {
		loadSelected();
	}

	/** "Save as query": the editor's save callback stores the selected history entry. */
	@SuppressWarnings("unchecked")
	void onSecondaryAction() {
		List items = getSelectedItems();
		// A true result from validateSelection stops the action.
		if (validateSelection(composite, items))
			return;
		// The first selected entry is handed over with HISTORY_SAVE_BUTTON, and the saved queries
		// tab, if any, is refreshed afterwards.
		onSave.accept(ManagerAction.HISTORY_SAVE_BUTTON, items.get(0));
		if (bookmarks != null)
			bookmarks.refresh();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadSelected() {
		List items = getSelectedItems();
		if (validateSelection(composite, items))
			return;
		// The first selected entry goes to onApply with true, then the whole window closes.
		onApply.accept(items.get(0), true);
		window.closeWindow();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void applySelected() {
		List items = getSelectedItems();
		// applySelected does nothing when no onLoad callback was given.
		if (onLoad == null || validateSelection(composite, items))
			return;
		onLoad.accept(items.get(0), true);
		window.closeWindow();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deleteSelected() {
		List items = getSelectedItems();
		// Nothing happens without a selection or when the user declines the confirmation.
		if (items.isEmpty() || !confirmDelete(composite, items.size()))
			return;
		// A copy is passed, so the provider gets a list that does not depend on the viewer's
		// selection.
		history.removeHistoryItems(new ArrayList<>(items));
		reloadItems();
	}

	@Override
	public void setActive(boolean visible) {
		// Showing the tab reloads it, so entries run since it was last shown appear.
		if (visible)
			reloadItems();
	}

	@Override
	public void clearSelection() {
		if (table != null)
			table.getTable().deselectAll();
	}

	@Override
	public void onHide() {
		clearSelection();
	}

	@Override
	public HistoryProvider getEditor() {
		// The history provider itself fills the editor role.
		return history;
	}
}
