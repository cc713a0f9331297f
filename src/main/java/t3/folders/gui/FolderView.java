/*
 * Opens the My Resources view as a single tab. An existing tab is brought to the front; otherwise
 * a new closable tab is created, filled and shown.
 */
package t3.folders.gui;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

import app.explorer.resources.MyResourcesView;
import eldanex.gui.ConnectionTreeActions;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;

/** My Resources in a tab of the main window: local resources and, with team sharing, the shared folders. */
public class FolderView extends MyResourcesView implements TabContent<Object> {

	public FolderView(ConnectionTreeActions window, Composite parent) {
		super(window, parent);
	}

	/** Shows the open My Resources tab, or opens one. */
	public static FolderView open(ConnectionTreeActions window) {
		// Any open tab whose content is a FolderView is reused as it is, so at most one is opened
		// here.
		ClosableTab open = window.findOpenTab(t -> ((ClosableTab) t).getContent() instanceof FolderView);
		if (open != null) {
			open.getFolder().setSelection((CTabItem) open);
			return (FolderView) open.getContent();
		}
		TabDocument doc = window.getTabFolder().newDocument();
		ClosableTab tab = window.getTabFolder().createTab(doc, false);
		tab.setShowClose(true);
		tab.setText("My Resources");
		// The view is built on the tab's document composite and set as the tab's control before
		// the tab is shown.
		FolderView view = new FolderView(window, doc);
		tab.setControl(view);
		window.getTabFolder().showTab(tab);
		// Content is loaded after the tab is shown; a reused view is returned without reloading.
		view.reload();
		return view;
	}
}
