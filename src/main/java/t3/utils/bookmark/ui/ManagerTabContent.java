package t3.utils.bookmark.ui;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.BookmarkOverviewPane2;
import t3.eldanex.gui.bookmark.PreviewPane;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.query.HistoryProvider;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.NounForms;
import t3.utils.TextUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Content of one tab in the history/bookmark manager. The default methods share the selection
 * checks and the confirmation dialogs.
 */
public interface ManagerTabContent {
	/**
	 * create main content of manager tab
	 * 
	 * @param parent - parent composite
	 * @return tab content side composite
	 */
	Composite createContents(Composite parent);

	/**
	 * Create the panel.
	 */
	void createPanel(Composite parent);

	/**
	 * No-op by default, so status messages are dropped unless an implementation overrides this.
	 */
	public default void onStatus(String message, boolean background) {

	}

	/**
	 * Returns null unless overridden; callers must handle a missing editor.
	 */
	default HistoryProvider getEditor() {
		return null;
	}

	/**
	 * Set visible content tab.
	 */
	void setActive(boolean visible);

	/**
	 * Refresh management tabs.
	 */
	public default void refresh() {
	}

	void clearSelection();

	public default void onCreated(Composite parent) {
	}

	public List getSelectedItems();

	public void loadSelected();

	public void applySelected();
	
	public void deleteSelected();

	/**
	 * Called when the tab is hidden.
	 */
	void onHide();

	public NounForms getItemLabel();
	
	/**
	 * More than one item gets the "only one" message. Zero or a null list gets the "valid"
	 * message.
	 */
	private void showSelectionError(Composite composite, int size) {
		String message;
        if (size > 1)
        	message = "Please make sure you have selected only one %s.";
        else {
        	message = "Please make sure you have selected a valid %s to load.";
        }
        MessageDialogs.showError(composite.getShell(), "Failed Operation",
                            String.format(message, getItemLabel()));
    }

	// shows an error and returns true if the item is a folder, which cannot be loaded
    default boolean checkLoadFailure(Composite composite, QueryBookmark item) {
        
        // Folders cannot be loaded. They get the same message as an empty selection.
        if (item instanceof BookmarkFolder) {
        	MessageDialogs.showError(composite.getShell(), "Failed Operation",
                            String.format("Please make sure you have selected a valid %s to load.", getItemLabel()));	
            return true;
        }
        
        return false;
    }

    // shows an error and returns true unless exactly one item is selected
    default boolean validateSelection (Composite composite, List items)
    {
    	// A null list is reported like an empty one. Callers continue only when this returns
    	// false, which means exactly one item is selected.
    	if (items == null)
    	{
    		showSelectionError(composite, 0);
    	
    		return true;
    	}
    	else if (items.size() != 1)
    	{
    		showSelectionError(composite, items.size());
    		
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * For size 1 the text reads "the selected item"; for other sizes "the" is dropped and the noun
     * is pluralized by count.
     */
    default boolean confirmDelete(Composite composite, int size) {
        return MessageDialogs.confirm(composite.getShell(),  "Confirmation", 
        		"Are you sure you would like to delete " + (size == 1 ? "the " : "") + "selected " + TextUtils.pluralize("item",size) + "?");
    }
    
    default boolean confirmClear(Composite composite, String type) {
        return MessageDialogs.confirm(composite.getShell(),
              "Confirmation", "Are you sure you would like to clear " + type + "?");
    }

	/**
	 * Syncs the UI with selection in history/bookmark pane
	 */
	default void syncSelection(PreviewPane previewTextArea, BookmarkOverviewPane2 selection) {
		// Either argument null leaves the preview untouched.
		if (previewTextArea == null || selection == null)
			return;
		

		if (selection.isEmpty()) {
			previewTextArea.showPreviewHint();
			return;
		}

		List selectedQueries = selection.getSelectedQueries();

		if (selectedQueries.isEmpty()) {
			previewTextArea.showPreviewHint();
		} else if (selectedQueries.size() == 1) {
			// The first element must be a QueryBookmark, or this cast throws.
			QueryBookmark queryBookmark = (QueryBookmark) selectedQueries.get(0);
			previewTextArea.updatePreview(queryBookmark);
		}

	}

	/**
	 * Reset item view by reloading the items.
	 */
	public default void resetView() {
		reloadItems();
	}

	public void reloadItems();

}
