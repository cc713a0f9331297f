/*
 * Contract for a tab's content composite. The abstract members match SWT Control methods, so a
 * Composite subclass satisfies them without extra code. The defaults find the hosting TabDocument
 * by walking up the parent chain. They find the owning ClosableTab by scanning that folder's tabs
 * for this exact object. By default, only contents that are ShellEventListeners give a state to
 * save at exit.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import t3.utils.state.LayoutState;
import t3.utils.state.ShellEventListener;

/**
 * The composite a tab shows. It is created with the tab's {@link TabDocument} as parent and set
 * as the control of its {@link ClosableTab}. The members below are those of SWT's Control, so a
 * Composite subclass implements them as it is.
 *
 * @param <T> the kind of item the content works on (a task, a query ...), for callers that keep
 *            contents by item
 */
public interface TabContent<T> {

	Composite getParent();

	Shell getShell();

	boolean isDisposed();

	boolean setFocus();

	Rectangle getBounds();

	void addListener(int eventType, Listener listener);

	Listener[] getListeners(int eventType);

	/**
	 * What the tab saves at exit to be reopened at the next start, or null. A content that is a
	 * ShellEventListener saves its state by default.
	 */
	default LayoutState captureTabState() {
		// Subclasses such as TaskTab and TabPanelBase override this with their own state.
		return this instanceof ShellEventListener ? ((ShellEventListener) this).getLayoutState() : null;
	}

	/** The folder this content is shown in, or null when it is not in one. */
	default TabDocument getDocument() {
		Composite parent = getParent();
		// Walks up past intermediate composites, so the search also works when the content is
		// nested below the folder.
		while (parent != null && !(parent instanceof TabDocument)) {
			parent = parent.getParent();
		}
		return (TabDocument) parent;
	}

	/** The tab showing this content, or null. */
	default ClosableTab getTabItem() {
		TabDocument document = getDocument();
		if (document == null || document.isDisposed()) {
			return null;
		}
		for (ClosableTab tab : document.getItems()) {
			// This is an identity comparison, so only the tab whose control is this very object
			// matches.
			if (tab.getContent() == this) {
				return tab;
			}
		}
		return null;
	}
}
