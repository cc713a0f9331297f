/*
 * The tab area of a window: a FillLayout composite wrapping one TabDocument. All the document
 * accessors return that single document, and the controller and active folder accessors return the
 * area itself. Callers create a tab with createTabAt or one of its aliases, build the content with
 * the document as parent, and set it on the tab. A static list of all live areas lets code find
 * the area of a shell; each area adds itself on creation and removes itself on dispose.
 */
package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.ClosedItems;

/**
 * The tab area of a window: a composite holding the {@link TabDocument} its tabs live in. The
 * calls that create a tab name that document (newDocument(), getDocument() ... all answer it)
 * and answer a {@link ClosableTab}; the caller creates the content in the document and sets it
 * on the tab.
 */
public class Tab extends Composite {

	/**
	 * Shared by every area, in creation order; it is touched only from the UI thread and has no
	 * locking.
	 */
	private static final List<Tab> instances = new ArrayList<>();

	private final TabDocument document;

	public Tab(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		// SWT.CLOSE gives each tab a close button; TabDocument vetoes the close when a
		// ClosableView content refuses.
		document = new TabDocument(this, SWT.BORDER | SWT.CLOSE);
		document.setSimple(false);
		document.setUnselectedCloseVisible(true);
		instances.add(this);
		// Without this, disposed areas would stay listed and be held in memory.
		addDisposeListener(e -> instances.remove(this));
	}

	/** The tab area of the shell, or null. */
	public static Tab fromShell(Shell shell) {
		for (Tab tab : instances) {
			// Gives the first live area, in creation order, whose shell is the given one.
			if (!tab.isDisposed() && tab.getShell() == shell) {
				return tab;
			}
		}
		return null;
	}

	/** All tab areas open now. */
	public static Collection<Tab> getAllTabs() {
		// Returns a copy, so callers may iterate while areas are created or disposed.
		return new ArrayList<>(instances);
	}

	public static List<Tab> getInstances() {
		return new ArrayList<>(instances);
	}

	/** Puts every tab area back to its plain layout (no maximized or minimized folder). */
	public static void resetLayout() {
		// Iterates over a copy, since laying out may dispose or create areas.
		for (Tab tab : getInstances()) {
			if (!tab.isDisposed()) {
				tab.document.setMaximized(false);
				tab.document.setMinimized(false);
				// changed and all both true make every nested composite recompute its layout, not
				// only this one.
				tab.layout(true, true);
			}
		}
	}

	// --- the document new tabs go into

	public TabDocument getDocument() {
		return document;
	}

	public TabDocument getFolder() {
		return document;
	}

	public TabDocument newDocument() {
		return document;
	}

	public TabDocument createDocument() {
		return document;
	}

	public TabDocument getSelectedDocument() {
		return document;
	}

	public TabDocument getActiveDocument() {
		return document;
	}

	/** This area: the controller and the active folder of a window are the area itself. */
	public Tab getController() {
		return this;
	}

	public Tab getActiveFolder() {
		return this;
	}

	// --- creating tabs

	/** A new tab at the end of the document, not selected yet. */
	public ClosableTab addTab(TabDocument doc) {
		return createTabAt(doc, -1, false);
	}

	public ClosableTab createItem(TabDocument doc) {
		return createTabAt(doc, -1, false);
	}

	public ClosableTab createTab(TabDocument doc) {
		return createTabAt(doc, -1, false);
	}

	public ClosableTab createTab(TabDocument doc, boolean select) {
		return createTabAt(doc, -1, select);
	}

	public ClosableTab openTab(TabDocument doc, boolean select) {
		return createTabAt(doc, -1, select);
	}

	public ClosableTab openTab(TabDocument doc, int index, boolean select) {
		return createTabAt(doc, index, select);
	}

	/** A new tab at the index (-1 or out of range: at the end), selected when asked. */
	public ClosableTab createTabAt(TabDocument doc, int index, boolean select) {
		// A null or disposed doc falls back to this area's own document, so the tab always lands
		// in a live folder.
		TabDocument target = doc == null || doc.isDisposed() ? document : doc;
		int count = target.getItemCount();
		// An index equal to the count still uses the index constructor and appends. With 2 tabs,
		// index 2 appends by index, while 3 or -1 use the plain constructor, which also appends.
		ClosableTab tab = index < 0 || index > count ? new ClosableTab(target, SWT.NONE)
				: new ClosableTab(target, SWT.NONE, index);
		if (select) {
			target.setSelection(tab);
		}
		return tab;
	}

	// --- showing tabs

	/** Selects the tab and shows its content. */
	public void showTab(ClosableTab tab) {
		if (tab != null && !tab.isDisposed()) {
			// Selecting through the tab's own parent works for tabs in any folder, not only this
			// area's.
			tab.getParent().setSelection(tab);
			Control control = tab.getControl();
			if (control != null && !control.isDisposed()) {
				control.setVisible(true);
			}
		}
	}

	public void select(ClosableTab tab) {
		showTab(tab);
	}

	public void setSelection(ClosableTab tab) {
		showTab(tab);
	}

	/** Selects the tab and gives its content the focus. */
	public void activateTab(ClosableTab tab) {
		if (tab != null && !tab.isDisposed()) {
			tab.setActive(true);
		}
	}

	/** The tab showing the content, or null. */
	public ClosableTab findTab(TabContent<?> content) {
		for (ClosableTab tab : getTabs()) {
			// This is an identity check: only the very control set on the tab matches.
			if (tab.getControl() == content) {
				return tab;
			}
		}
		return null;
	}

	public void selectTab(TabContent<?> content) {
		showTab(findTab(content));
	}

	// --- the tabs open

	public ClosableTab[] getTabs() {
		// Once the document is disposed, an empty array is returned instead of the exception its
		// getItems would throw.
		return document.isDisposed() ? new ClosableTab[0] : document.getItems();
	}

	public ClosableTab getActiveItem() {
		return document.isDisposed() ? null : document.getSelection();
	}

	public ClosableTab getSelectedTab() {
		return getActiveItem();
	}

	public TabContent<?> getActiveContent() {
		ClosableTab tab = getActiveItem();
		return tab == null ? null : tab.getContent();
	}

	/** The selected tab's control when it is of the type, else null. */
	public Object findView(Class<?> type) {
		ClosableTab tab = getActiveItem();
		Control control = tab == null ? null : tab.getControl();
		// isInstance(null) is false, so null comes back when no tab is selected or the tab has no
		// control.
		return type.isInstance(control) ? control : null;
	}

	/** The selected tab's control as the type (an adapter the content offers), else null. */
	public <T> T getAdapter(Class<T> type) {
		// The cast cannot fail, because findView only returns instances of the type or null.
		return type.cast(findView(type));
	}

	// --- closing tabs

	/**
	 * The tabs to close with their contents: the tab alone, or with onlyThis false every tab of
	 * its document.
	 */
	public Map<ClosableTab, TabContent<?>> takeItems(ClosableTab tab, boolean onlyThis) {
		// A LinkedHashMap keeps the folder's tab order. The value is null for a tab whose control
		// is not a TabContent.
		Map<ClosableTab, TabContent<?>> items = new LinkedHashMap<>();
		if (tab == null || tab.isDisposed()) {
			return items;
		}
		if (onlyThis) {
			items.put(tab, tab.getContent());
		} else {
			for (ClosableTab item : tab.getFolder().getItems()) {
				items.put(item, item.getContent());
			}
		}
		return items;
	}

	/**
	 * Closes the tabs; a content that is a ClosableView may refuse unless force is set. Answers
	 * whether all closed.
	 */
	public boolean closeDocument(TabDocument doc, ClosedItems items, boolean force) {
		boolean all = true;
		for (ClosableTab tab : items.getTabs()) {
			// Tabs already closed, or belonging to another folder, are skipped and do not count as
			// failures.
			if (tab.isDisposed() || tab.getParent() != doc) {
				continue;
			}
			// A ClosableView refusing (for example, an unsaved editor) leaves its tab open, and
			// the loop goes on with the other tabs.
			if (TabDocument.mayClose(tab, force)) {
				tab.dispose();
			} else {
				all = false;
			}
		}
		return all;
	}

	/** Enables or disables the tabs; with contentsToo each tab's content as well. */
	public void setEnabled(boolean enabled, boolean contentsToo) {
		// Disabling the folder blocks tab switching; the contents stay usable unless contentsToo
		// is set.
		document.setEnabled(enabled);
		if (contentsToo) {
			for (ClosableTab tab : getTabs()) {
				Control control = tab.getControl();
				if (control != null && !control.isDisposed()) {
					control.setEnabled(enabled);
				}
			}
		}
	}
}
