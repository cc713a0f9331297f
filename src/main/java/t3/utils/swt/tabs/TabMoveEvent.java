/*
 * Describes a finished move: the new tab and the folder it now sits in.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Control;

/** A tab's move: the tab that now holds the content and the folder hosting it. */
public final class TabMoveEvent {

	private final ClosableTab tab;
	private final TabDocument host;

	public TabMoveEvent(ClosableTab tab, TabDocument host) {
		this.tab = tab;
		this.host = host;
	}

	public ClosableTab getTab() {
		return tab;
	}

	public Control getHostControl() {
		// The host folder is returned as a Control.
		return host;
	}
}
