/*
 * Dialog with a history tab and a bookmark tab, built in createDialogArea. Both tab contents
 * receive the same apply and load callbacks, and the history content is also given the bookmark
 * content. TabChangeListener feeds onTabChanged, which maps the selected tab's title back to a
 * TabKind stored in activeTab. The Load button then asks the content of that tab to load its
 * selection, and Close simply closes the window. getState and loadActive rely on createDialogArea
 * having run, because the panels are created there.
 */
package t3.utils.bookmark.ui;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmark.ExpansionState;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.query.HistoryProvider;
import t3.utils.PlatformUtils;
import t3.utils.gui.dialogs.PersistentDialog;
import t3.utils.swt.LayoutDataFactory;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.ManagedTabFolder;

public class HistoryBookmarkManagerDialog extends PersistentDialog {

    /**
     * Chooses the tab titles, the item noun and the window title.
     */
    private final ManagerTab tabKind;
    
    /**
     * Starts from the constructor argument; createDialogArea reads it to pick the first tab,
     * onTabChanged updates it, and loadActive dispatches on it.
     */
    private TabKind activeTab;

    private HistoryTabContent historyPanel;

    private BookmarkTabContent bookmarkPanel;

    private final HistoryProvider historyProvider;

    /**
     * Item remover for bookmark tables
     */
    private final BookmarkTarget eventHandler;

    /**
     * Called with the selected item on double-click or "Load"
     */
    BiConsumer onApply;
    
    /**
     * Called with the selected item on apply
     */
    BiConsumer onLoad;

    BiConsumer onCancel;

    /**
     * Passed only to the history tab content.
     */
    private final Optional selectionFilter;

    /**
     * Handed to the bookmark tab at creation; the current state is read later through getState.
     */
    private ExpansionState savedState;

    public HistoryBookmarkManagerDialog(Shell parentShell, ManagerTab tabKind, TabKind active,
            Optional selectionFilter, HistoryProvider historyProvider, BookmarkTarget eventHandler,
            BiConsumer applyMethod, BiConsumer loadMethod, BiConsumer cancelMethod, final ExpansionState savedState) {
        super(parentShell, "HistoryBookmarkManagerWindow_", true);

        // selectionFilter, loadMethod and savedState may be null; every other argument is
        // required. BookmarkTabContent.applySelected only logs when onLoad is null.
        this.tabKind = Objects.requireNonNull(tabKind);
        this.activeTab = Objects.requireNonNull(active);
        this.selectionFilter = selectionFilter;
        this.onApply = Objects.requireNonNull(applyMethod);
        this.onLoad = loadMethod;
        this.onCancel = Objects.requireNonNull(cancelMethod);
        this.historyProvider = Objects.requireNonNull(historyProvider);
        this.eventHandler = Objects.requireNonNull(eventHandler);
        this.savedState = savedState;

        // Default window size is 650 by 600 pixels.
        setDefaultSize(650, 600);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
     * Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite content = (Composite) super.createDialogArea(parent);
        content.setLayout(LayoutFactory.defaults().margins(10, 10).spacing(10, 10).build());
        content.setLayoutData(LayoutDataFactory.fill().grab(true, true).build());

        ManagedTabFolder tabFolder = new ManagedTabFolder(content, true);
        tabFolder.setLayoutData(LayoutDataFactory.defaults().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        // The bookmark content is created first because the history content takes it as an
        // argument.
        bookmarkPanel = new BookmarkTabContent(this, tabKind, eventHandler, onApply, onLoad, savedState);
        historyPanel = new HistoryTabContent(this, tabKind, historyProvider, onApply, onLoad, onCancel, bookmarkPanel, selectionFilter);
        // History is added first and bookmark second, so the bookmark tab sits at index 1, which
        // setSelection(1) below depends on.
        tabFolder.addTab(TabKind.HISTORY.getTabTitle(tabKind), historyPanel.createContents(tabFolder));

        tabFolder.addTab(TabKind.BOOKMARK.getTabTitle(tabKind), bookmarkPanel.createContents(tabFolder));

        tabFolder.addSelectionListener(new TabChangeListener(this));
        
        if (TabKind.BOOKMARK.equals(activeTab)) {
        	tabFolder.setSelection(1);
        }

        return content;
    }

    /**
     * Handle activation events on the tab folder.
     * 
     * @param event The generated event
     */
    final void onTabChanged(SelectionEvent event) {

        // Null events and items that are not CTabItems are ignored.
        if (event == null) {
            return;
        }
        if (event.item instanceof CTabItem) {
            CTabItem tabItem = (CTabItem) event.item;
            String tabText = tabItem.getText();

            // A blank title cannot match a tab kind, so it is skipped.
            if (StringUtils.isBlank(tabText)) {
                return;
            }

            // Both titles are formatted with the same tabKind that built the tabs, so equal text
            // identifies the kind. If nothing matches, activeTab keeps its value.
            for (TabKind kind : TabKind.values()) {
            	if (kind.getTabTitle(tabKind).equals(tabText)) {
            		activeTab = kind;
            		break;
            	}
            }
            
            // After a switch the whole shell is laid out again and both tab contents refresh.
            Shell shell = tabItem.getControl().getShell();
            shell.layout(true, true);
            // refresh content
            historyPanel.refresh();
            bookmarkPanel.refresh();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.
     * widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        parent.setLayoutData(LayoutDataFactory.defaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        
        // Spacer filling the space before the buttons
        new Label(parent, SWT.NONE).setLayoutData(LayoutDataFactory.defaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // Add a column for the spacer
        GridLayout layout = (GridLayout) parent.getLayout();
        // JFace's createButton adds one column per button, so the spacer label needs this extra
        // column. The spacer grabs the spare width and pushes the buttons to the right.
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;

        // On Windows, Load comes before Close; on other platforms the order is reversed. Load is
        // the default button in both cases.
        if (PlatformUtils.isWindows()) {
        	createButton(parent, IDialogConstants.OK_ID, 
        	        "&Load", true);
            createButton(parent, IDialogConstants.CANCEL_ID,
                    "&Close", false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID,
                    "&Close", false);
        	createButton(parent, IDialogConstants.OK_ID, 
        	        "&Load", true);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    protected void buttonPressed(int buttonId) {

        // OK dispatches to the active tab, Cancel closes the window, and any other id is only
        // logged.
        switch (buttonId) {
        case IDialogConstants.OK_ID:
            loadActive();
            break;
        case IDialogConstants.CANCEL_ID:
            cancel();
            break;
        default:
            Logger.warn(String.format("unrecognized button id: %d", buttonId));
        }
    }

    /**
     * If activeTab is neither kind, nothing is loaded.
     */
    private void loadActive() {
        if (TabKind.HISTORY.equals(activeTab)) {
        	historyPanel.loadSelected();
        } else if (TabKind.BOOKMARK.equals(activeTab)) {
        	bookmarkPanel.loadSelected();
        }
    }

    private void cancel() {
        closeWindow();
    }

    /**
     * Public so the tab contents can close the dialog after applying or loading.
     */
    public void closeWindow() {
        close();
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The window title comes from the ManagerTab, e.g. BOOKMARK_MANAGER gives "Bookmark
        // Manager".
        newShell.setText(tabKind.getManagerTabTitle());
    }
    
    public ExpansionState getState()
    {
    	return bookmarkPanel.getState();
    }

}
