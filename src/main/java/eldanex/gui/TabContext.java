/*
 * Value holder that DocumentTabManager.openTab passes to each tab supplier: the new ClosableTab,
 * its TabDocument (kept in the field named folder) and the task being opened.
 */
package eldanex.gui;

import t3.task.Task;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * Context data received/provided by tab actions.
 */
class TabContext {
	
	final DocumentTabManager manager;
	final ClosableTab tab;
	final TabDocument folder;
	final Task item;
	
	public TabContext(DocumentTabManager manager,ClosableTab tab,
			TabDocument folder, Task item) {
		this.manager = manager;
		this.tab = tab;
		this.folder = folder;
		this.item = item;
	}
}
