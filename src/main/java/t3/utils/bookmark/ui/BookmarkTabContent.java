/*
 * Builds and drives the bookmark tab of the history and bookmark manager dialog. createContents
 * lays out a button panel, a separator, a header row and a tree area that BookmarkOverviewPane2
 * fills, and it must run before any action method, since those use composite, bookmarkPanel and
 * resultTable. Selection changes reach updateButtons, which enables or disables the panel's
 * buttons. The apply, load and edit paths work on exactly one selected item, pass it to the
 * BiConsumer callbacks given by the dialog, and then close the dialog through it. Expansion state
 * moves from the pane into savedState through captureState and is read back through getState.
 */
package t3.utils.bookmark.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.bookmark.BookmarkOverviewPane2;
import t3.eldanex.gui.bookmark.ExpansionState;
import t3.eldanex.gui.bookmark.SelectionState;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import app.sharing.LockManager;
import t3.utils.Feature;
import t3.utils.NounForms;
import t3.utils.bookmark.manager.ui.edit.BookmarkEditDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutDataFactory;
import t3.utils.swt.LayoutFactory;
import t3.utils.usage.UsageLogger;

public class BookmarkTabContent implements ManagerTabContent
{
	/**
	 * Owning dialog; closeWindow is called on it after each successful apply or load and after
	 * closeAfterLoad.
	 */
	private final HistoryBookmarkManagerDialog window;

	/**
	 * Root composite made by createContents; its shell parents every error, lock and confirmation
	 * dialog this class shows.
	 */
	private Composite composite;

	/**
	 * Button panel made by createPanel; contentContainerInit builds it before the table so
	 * updateButtons has a panel to write to.
	 */
	private AccessLabelProvider bookmarkPanel;

	private final ManagerTab tabKind;

	/**
	 * Noun pair derived once from tabKind and formatted into the error and lock messages.
	 */
	private final NounForms queryType;

	// Main content container
	private Composite contentComposite;

	/**
	 * Null until createTable runs; refresh, getSelectedItems and captureState check for null,
	 * while deleteSelected and editBookmark use it directly.
	 */
	public BookmarkOverviewPane2 resultTable;

	/**
	 * Item remover for bookmark tree
	 */
	private final BookmarkTarget itemRemover;
	

	/**
	 * Called with the selected item on double-click or "Load"
	 */
	private final BiConsumer onApply;
	
	/**
	 * Called with the selected item on apply
	 */
	private final BiConsumer onLoad;

	/** Expansion state of the bookmark table */
	private ExpansionState savedState;
	

	/**
	 * Only stores its arguments; no widgets exist until createContents is called.
	 */
	public BookmarkTabContent(HistoryBookmarkManagerDialog window, ManagerTab tabKind,
			BookmarkTarget itemRemover, BiConsumer applyMethod, BiConsumer loadMethod,
			ExpansionState savedState)
	{
		this.window = window;
		this.tabKind = tabKind;
		this.itemRemover = itemRemover;
		onApply = applyMethod;
		onLoad = loadMethod;
		// INTELLI_SHELL gives the "script"/"scripts" pair; every other tab kind gives
		// "query"/"queries".
		queryType = ManagerTab.getQueryType(tabKind);
		this.savedState = savedState;
	}

    /**
     * @return the queryLabel
     */
    @Override
    public NounForms getItemLabel() {
        return queryType;
    }

	/**
	 * Returns the state from the constructor until captureState has run with a built table, then
	 * the last captured cache.
	 */
	public ExpansionState getState()
	{
		return savedState;
	}

	@Override
	public Composite createContents(Composite parent)
	{

		composite = new Composite(parent, SWT.NONE);
		// Outer layout: 10 pixel margins, with 10 pixels horizontal and 5 pixels vertical spacing
		// between children.
		composite.setLayout(LayoutFactory.defaults().margins(10, 10).spacing(10, 5).build());

		contentContainerInit();

		return composite;
	}

	private void contentContainerInit()
	{
		// Children are added in order: button panel, separator, header row and tree area. The
		// header and tree composites must exist before createTable, which fills both.
		contentComposite = new Composite(composite, SWT.NONE);
		contentComposite.setLayout(LayoutFactory.defaults().margins(10, 10).spacing(0, 0).build());
		contentComposite.setLayoutData(LayoutDataFactory.fill().grab(true, true).build());
		createPanel(contentComposite);
		ItemUtils.addSeparator(contentComposite);

		Composite headerComposite = new Composite(contentComposite, SWT.NONE);
		headerComposite.setLayoutData(LayoutDataFactory.fill().grab(true, false).build());
		// The header gets a second column only when the TEAM_SHARING feature is enabled.
		headerComposite.setLayout(LayoutFactory.defaults().numColumns(Feature.TEAM_SHARING.isEnabled()? 2 : 1).spacing(0, 0).equalWidth(false).margins(-1, 0).build());

		Composite treeComposite = new Composite(contentComposite, SWT.NONE);
		treeComposite.setLayoutData(LayoutDataFactory.fill().grab(true, true).build());
		treeComposite.setLayout(LayoutFactory.compact().build());
		createTable(headerComposite, treeComposite);
		ItemUtils.asyncExec(() -> this.refresh());
	}

	private void createTable(Composite headerComposite, Composite treeComposite)
	{
		// The pane receives, in order, a no-op item consumer, updateButtons for selection state,
		// applySelection for an item, applySelected, captureState, and savedState to restore the
		// earlier expansion.
		resultTable = BookmarkOverviewPane2.obtain(tabKind, treeComposite, headerComposite, 
				      (Consumer<QueryBookmark>) (item) -> {},
				      (Consumer<SelectionState>) this::updateButtons, (Consumer<QueryBookmark>) this::applySelection,
				     (Consumer<Void>) (x) -> applySelected(), (Consumer<Void>) (x) -> captureState(), savedState);
	}
	
	/**
	 * Applies the selected bookmark and closes the window
	 * 
	 * @param selectedObject
	 */
    public void applySelection(Object selectedObject) {
    	// With no apply callback the request is only logged; the user sees no message.
    	if (onApply == null) {
    		Logger.debug("Consumer is null to apply method");
    		return;
    	} 
        // Folders are rejected based on the passed object, before the table's current selection is
        // checked.
        if (selectedObject instanceof BookmarkFolder) {
        	MessageDialogs.showError(composite.getShell(), "Failed Operation",
                            String.format("Please make sure you have selected a %s.", queryType));
            return;
        }
        
        // The item applied comes from the table's current selection, not from selectedObject.
        // validateSelection shows an error and returns true unless exactly one item is selected.
        List selectedItems = getSelectedItems();
        
        if (validateSelection(composite, selectedItems))
        	return;
        
        QueryBookmark item = (QueryBookmark) selectedItems.get(0);
        // The usage log always records the double-click trigger here, whatever path called this
        // method.
        UsageLogger.INSTANCE.logBookmarkApplied(tabKind, ApplyTrigger.QUERY_HISTORY_DOUBLE_CLICK);
        onApply.accept(item, true);
        window.closeWindow();
    }

    /**
     * Bookmark tab panel button callback
     * 
     * @param selectionState
     */
    private void updateButtons(SelectionState selectionState)
    {
        // Edit and apply need a single selection that does not include the root. Delete also
        // accepts several selected items.
        boolean hasSelection = selectionState.singleSelection && !selectionState.containsRoot;
        

        bookmarkPanel.setEditEnabled(
                hasSelection && !selectionState.allEligible);
        bookmarkPanel.setApplyEnabled(
                hasSelection && !selectionState.allEligible);
        bookmarkPanel.setDeleteEnabled(
                selectionState.anySelection && !selectionState.containsRoot && !selectionState.anyEligible);
    }

	@Override
	public void createPanel(Composite parent)
	{
		// The panel receives four callbacks in this order: editSelected, applyCallback,
		// editCallback (which runs deleteSelected) and closeAfterLoad.
		bookmarkPanel = new AccessLabelProvider(parent, TabKind.BOOKMARK, tabKind, (Consumer<Void>) v -> editSelected(), (Consumer<Void>) v -> applyCallback(), (Consumer<Void>) v -> editCallback(), (Consumer<Void>) v -> closeAfterLoad());
	}

	private void editCallback()
	{
		deleteSelected();
	}

	private void editSelected() {
		// editBookmark is handed to UsageLogger together with the tab and the edit-button trigger,
		// rather than being called directly.
		UsageLogger.INSTANCE.editAndLogBookmark(tabKind, EditTrigger.QUERIES_EDIT_BUTTON, this::editBookmark);
	}

	public void applyCallback() {
		applySelected();
	}

	private void closeAfterLoad()
	{
		// open the query manager, then close this dialog
		ConnectionTreeActions.getInstance().openQueryManager();
        window.closeWindow();
	}

	/**
	 * Nothing happens here when the tab's visibility changes.
	 */
	@Override
	public void setActive(boolean visible)
	{

	}

	@Override
	public void refresh()
	{
		// Does nothing before createTable has run or when the pane has no filter pane.
		if (resultTable != null && resultTable.getFilterPane() != null)
		{
			resultTable.getFilterPane().refresh();
		}
	}

	@Override
	public List getSelectedItems()
	{
		// An empty list before the table exists lets callers treat "not built" the same as
		// "nothing selected".
		if (resultTable != null)
		{
			return resultTable.getSelectedQueries();
		}
		return Collections.emptyList();
	}
	
	/**
	 * Loads the selected bookmark
	 */
	@Override
	public void loadSelected()
	{
		// Uses onApply, as applySelection does. It also rejects a selected folder through
		// checkLoadFailure and logs the load-button trigger.
		if (onApply == null) {
			Logger.debug("Consumer is null to apply method");
			return;
		}
		List selectedItems = getSelectedItems();
		
		if (validateSelection(composite, selectedItems))
			return;
		else if (checkLoadFailure(composite, (QueryBookmark) selectedItems.get(0)))
		{
			return;
		}
		else
		{
			QueryBookmark item = (QueryBookmark) selectedItems.get(0);
			UsageLogger.INSTANCE.logBookmarkApplied(tabKind, ApplyTrigger.QUERY_HISTORY_LOAD_BUTTON);
			onApply.accept(item, true);
			window.closeWindow();
		}
	}

	@Override
	public void applySelected()
	{
		// The only path that uses onLoad. Unlike loadSelected, it has no folder check and writes
		// no usage log.
		if (onLoad == null) {
    		Logger.debug("Consumer is null to apply method");
    		return;
    	} 
        List selectedItems = getSelectedItems();
        
        if (validateSelection(composite, selectedItems))
        	return;
        
        QueryBookmark item = (QueryBookmark) selectedItems.get(0);
        onLoad.accept(item, true);
        window.closeWindow();
	}
	
	/**
	 * Passed to the pane as a callback so the pane can push its expansion cache into savedState.
	 */
	public void captureState()
	{
		if (resultTable != null)
		{
			savedState = resultTable.getExpandCache();
		}
	}
	
	@Override
	public void deleteSelected()
	{
		List selectedItems = getSelectedItems();

		// A null or empty selection is logged and ignored before any confirmation is shown.
		if (selectedItems == null || selectedItems.isEmpty())
		{
			Logger.debug("No item selected");
			return;
		}

		// The identity map collects the items into a new list, so removing locked items below
		// leaves the list returned by the table untouched.
		List deleteItems = (List) selectedItems.stream().map(item -> {return item;}).collect(Collectors.toList());

		// With one item the prompt reads "the selected item"; with several it drops "the" and uses
		// the plural.
		if (!confirmDelete(composite, deleteItems.size()))
			return;

		// items locked by another user are kept
		ArrayList lockedDeleted = new ArrayList();
		// Each item whose lock cannot be acquired gets its own error dialog and is set aside. If
		// every item is locked, removeItems still runs, with an empty list.
		deleteItems.forEach((Consumer<QueryBookmark>) item -> {
			if (!LockManager.INSTANCE.tryAcquireLock(item.getLockKey(), false))
    		{
    			MessageDialogs.showError(composite.getShell(), String.format("Locked %s", queryType), String.format(
                        "The %s \"%s\" is locked by another user and cannot be removed.", queryType, item.getName()));
    			lockedDeleted.add(item);
    		}
		});
		
		deleteItems.removeAll(lockedDeleted);
		
		ItemUtils.busyExec(ItemUtils.getDisplay(), () -> {itemRemover.removeItems(deleteItems);});
		// Runs after the removal, moving the selection to the tree root.
		resultTable.selectRoot();
	}

	/**
	 * Nothing happens when the tab is hidden.
	 */
	@Override
	public void onHide()
	{
	}

	/**
	 * The selection is not cleared here.
	 */
	@Override
	public void clearSelection()
	{
	}
	
	/**
	 * Edit a selected bookmark
	 */
    SaveOutcome editBookmark() {

    	// Returns SELECTION_FAILURE unless exactly one item is selected, and LOCKED if its lock
    	// cannot be acquired. Cancel or delete in the edit dialog clears the selection and falls
    	// through to the last return. Otherwise the selection after the dialog is reselected and
    	// compared with the copy its source finds by id: no selection gives SELECTION_FAILURE, not
    	// found gives DELETED, equal gives SAVED_NO_CHANGES and different gives SAVED_AND_CHANGED.
    	List selectedQueries = getSelectedItems();
    	if (validateSelection(composite, selectedQueries))
    		return SaveOutcome.BOOKMARK_SELECTION_FAILURE;
    	else
    	{
    		QueryBookmark rawQueryBookmark = (QueryBookmark) selectedQueries.get(0);
    		
    		if (!LockManager.INSTANCE.tryAcquireLock(rawQueryBookmark.getLockKey(), false))
    		{
    			MessageDialogs.showError(composite.getShell(), String.format("Locked %s", queryType), String.format(
                        "The %s is already locked by another user and cannot be edited.", queryType));
    		    return SaveOutcome.BOOKMARK_LOCKED;
    		}
    		
    		BookmarkEditDialog dialog = new BookmarkEditDialog(composite.getShell(),
                    rawQueryBookmark);
    		if( dialog.open() == Window.CANCEL || dialog.isDeleted()) {
    			resultTable.selectItems(new ArrayList());
    		} else {
                QueryBookmark rawEditedBookmark = ((!resultTable.getSelectedQueries().isEmpty()) ?
                		(QueryBookmark)resultTable.getSelectedQueries().get(0) : null);
                
    			if (rawEditedBookmark != null)
    				resultTable.selectDataItem(rawEditedBookmark);
    			
    			return SaveOutcome.isEdited(rawEditedBookmark,
    					(rawEditedBookmark == null ? null : rawEditedBookmark.getSource().findById(
    							rawEditedBookmark.getId())));
    		}
    		
    		// Reached only through the cancel or delete branch.
    		return (dialog.isDeleted() ? SaveOutcome.BOOKMARK_DELETED : SaveOutcome.BOOKMARK_NOT_SAVED);
    	}
    }

	/**
	 * Items are not reloaded here.
	 */
	@Override
	public void reloadItems()
	{

	}

}
