/*
 * Lets callers ask whoever holds an editor whether it has unsaved changes, bring it forward and
 * get its shell.
 */
package t3.utils.editor;

import org.eclipse.swt.widgets.Shell;

/** A window or panel holding an editor whose unsaved changes may need the user's attention. */
public interface RemoveUserListener {
	/** True when the editor has unsaved changes. */
	boolean isModified();

	/** Shows the editor to the user (raises its window, selects its tab). */
	void bringToFront();

	Shell getShell();
}
