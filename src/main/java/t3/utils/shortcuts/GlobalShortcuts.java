/*
 * Single program-wide holder of one ShortcutTable; bindings added to it are seen by every user of
 * INSTANCE.
 */
package t3.utils.shortcuts;

/** The shortcuts that work in every window of the program. */
public final class GlobalShortcuts {

	public static final GlobalShortcuts INSTANCE = new GlobalShortcuts();

	private final ShortcutTable table = new ShortcutTable();

	private GlobalShortcuts() {
	}

	public ShortcutTable getShortcutTable() {
		return table;
	}
}
