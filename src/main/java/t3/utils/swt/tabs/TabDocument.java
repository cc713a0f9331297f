/*
 * The CTabFolder all tabs live in. A close listener asks the tab's ClosableView content before the
 * tab goes, and sets doit to false when it refuses. The same mayClose check serves
 * Tab.closeDocument, there with an optional force. getItems and getSelection are narrowed to
 * ClosableTab, so callers never see plain CTabItems. getTab walks up the parents to find the
 * enclosing Tab area.
 */
package t3.utils.swt.tabs;

import java.util.Arrays;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

import t3.utils.ClosableView;

/**
 * The folder tabs are created in: a tab's content is made with the document as its parent, then
 * set on a {@link ClosableTab} of the document. Closing a tab asks a {@link ClosableView} content
 * first.
 */
public class TabDocument extends CTabFolder {

	public TabDocument(Composite parent, int style) {
		super(parent, style);
		addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close(CTabFolderEvent event) {
				if (event.item instanceof ClosableTab && !mayClose((ClosableTab) event.item, false)) {
					// Vetoing here keeps the tab and its content alive after a click on its close
					// button.
					event.doit = false;
				}
			}
		});
	}

	/** Whether the tab's content lets it close (a ClosableView may ask to save first). */
	static boolean mayClose(ClosableTab tab, boolean force) {
		Object content = tab.getControl();
		// Content that is not a ClosableView always allows the close. With force, the view decides
		// what force means.
		return !(content instanceof ClosableView) || ((ClosableView) content).close(force);
	}

	@Override
	public ClosableTab[] getItems() {
		// Plain CTabItems in the folder are dropped, so the array can be shorter than
		// getItemCount().
		return Arrays.stream(super.getItems()).filter(ClosableTab.class::isInstance).toArray(ClosableTab[]::new);
	}

	@Override
	public ClosableTab getSelection() {
		CTabItem item = super.getSelection();
		// Returns null both when nothing is selected and when the selected item is a plain
		// CTabItem.
		return item instanceof ClosableTab ? (ClosableTab) item : null;
	}

	/** The tab area holding this folder. */
	public Tab getTab() {
		Composite parent = getParent();
		while (parent != null && !(parent instanceof Tab)) {
			parent = parent.getParent();
		}
		// Null when the folder is not inside a Tab.
		return (Tab) parent;
	}

	public Tab getHostTab() {
		return getTab();
	}
}
