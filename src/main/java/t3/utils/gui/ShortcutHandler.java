/*
 * A single callback for views that react to the run shortcut.
 */
package t3.utils.gui;

/** A view whose main action can be run by the keyboard shortcut for "run". */
public interface ShortcutHandler {
	void runFromShortcut();
}
