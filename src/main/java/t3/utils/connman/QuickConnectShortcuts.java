/*
 * Builds the nine quick-connect shortcuts once at class load and maps a pressed shortcut back to
 * every saved connection that has that slot number.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

import t3.utils.shortcuts.Shortcut;

/**
 * The quick-connect keys Ctrl+Alt+1 ... Ctrl+Alt+9: each connects to the saved connections given
 * that slot number.
 */
public final class QuickConnectShortcuts {
	public static final List<Shortcut> ALL = new ArrayList<>();

	static {
		for (int slot = 1; slot <= 9; slot++) {
			// '0' + slot is the character code of the digit key, so slot 3 is MOD1+MOD3+'3'; list
			// index is slot minus one.
			ALL.add(Shortcut.of(SWT.MOD1 | SWT.MOD3 | ('0' + slot)));
		}
	}

	private QuickConnectShortcuts() {
	}

	/** The key of a slot (1-9), null for 0 or another number. */
	public static Shortcut getShortcut(int slot) {
		return slot >= 1 && slot <= ALL.size() ? ALL.get(slot - 1) : null;
	}

	/** The saved connections bound to the key. */
	public static List<ConnectionInfo> getTargets(Shortcut shortcut) {
		// indexOf gives -1 for a shortcut not in the list, so slot becomes 0 and the result stays
		// empty.
		int slot = ALL.indexOf(shortcut) + 1;
		List<ConnectionInfo> targets = new ArrayList<>();
		if (slot > 0) {
			for (ConnectionInfo info : ConnectionManager.getInstance().getAll()) {
				// Several connections may share a slot; all of them are returned, in the manager's
				// order.
				if (info.getQuickConnectSlot() == slot) {
					targets.add(info);
				}
			}
		}
		return targets;
	}
}
