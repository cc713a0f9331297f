/*
 * Holds the tab that an action works on, passed to actions so they can act on that tab.
 */
package t3.utils.swt.tabs;

/** The tab an action works in (a task tab's toolbar, an editor's save). */
public class ActionContext {

	private final ClosableTab tab;

	public ActionContext(ClosableTab tab) {
		this.tab = tab;
	}

	public ClosableTab getTab() {
		return tab;
	}
}
