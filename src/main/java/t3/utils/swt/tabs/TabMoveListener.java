/*
 * Callback for tab moves, fired by ClosableTab.moveTo after the old tab is disposed.
 */
package t3.utils.swt.tabs;

/** Told when a tab moves to another folder. */
@FunctionalInterface
public interface TabMoveListener {

	/**
	 * source is the new tab, the same one the event's getTab returns.
	 */
	void tabMoved(ClosableTab source, TabMoveEvent event);
}
