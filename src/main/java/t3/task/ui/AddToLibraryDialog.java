/*
 * Asks, right after a save, whether to show the saved task in the Tasks tab.
 */
package t3.task.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/** Told after a task was saved: 0 = show it in the Tasks tab, 1 = stay here. */
public class AddToLibraryDialog {

	private final Shell shell;

	public AddToLibraryDialog(Shell shell) {
		this.shell = shell;
	}

	public int open() {
		MessageDialog dialog = new MessageDialog(shell, "Task Saved", null,
				"The task was saved to the task library. Show it in the Tasks tab?",
				MessageDialog.INFORMATION, new String[] { "Show in Tasks", "Close" }, 1);
		// The index of the button pressed.
		return dialog.open();
	}
}
