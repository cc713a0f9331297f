/*
 * Wraps an SWT accelerator int, stored with letter keys in upper case. Matching, equality and
 * hashing all use this normalized value, and format renders it through JFace.
 */
package t3.utils.shortcuts;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;

/** A key combination as an SWT accelerator: modifier masks or'ed with a key code. */
public class Shortcut {

	private final int accelerator;

	public Shortcut(int accelerator) {
		this.accelerator = normalize(accelerator);
	}

	public static Shortcut of(int accelerator) {
		return new Shortcut(accelerator);
	}

	public int getAccelerator() {
		return accelerator;
	}

	/** Whether a key event (keyCode, stateMask) is this combination. */
	public boolean matches(int keyCode, int stateMask) {
		// Only the modifier bits of stateMask count, so other state such as mouse buttons is
		// ignored. For example, SWT.CTRL with 's' matches a Shortcut built from SWT.CTRL | 'S'.
		return accelerator == normalize((stateMask & SWT.MODIFIER_MASK) | keyCode);
	}

	/** e.g. "Ctrl+S". */
	public String format() {
		return LegacyActionTools.convertAccelerator(accelerator);
	}

	private static int normalize(int accelerator) {
		int key = accelerator & SWT.KEY_MASK;
		// Lower-case letters are raised so that 'a' and 'A' give the same accelerator; all other
		// keys are kept as they are.
		if (key >= 'a' && key <= 'z') {
			key = Character.toUpperCase(key);
		}
		return (accelerator & SWT.MODIFIER_MASK) | key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Shortcut && ((Shortcut) o).accelerator == accelerator;
	}

	@Override
	public int hashCode() {
		return accelerator;
	}

	@Override
	public String toString() {
		return format();
	}
}
