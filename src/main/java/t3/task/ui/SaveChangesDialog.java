/*
 * Turns the three-way unsaved-changes question into one result, 0 to close or 1 to keep the tab,
 * saving through the controller when asked.
 */
package t3.task.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asked when a task tab with unsaved changes closes: Save (through the tab's controller), Don't
 * Save, or Cancel. open() is 0 when the tab may close.
 */
public class SaveChangesDialog {

	private final Shell shell;
	private final TaskController controller;

	public SaveChangesDialog(Shell shell, TaskController controller) {
		this.shell = shell;
		this.controller = controller;
	}

	public int open() {
		String name = controller.getTaskName();
		MessageDialog dialog = new MessageDialog(shell, "Unsaved Changes", null,
				(name == null || name.isEmpty() ? "This task" : "The task '" + name + "'") + " has unsaved changes. Save them?",
				MessageDialog.QUESTION, new String[] { "Save", "Don't Save", "Cancel" }, 0);
		switch (dialog.open()) {
		case 0:
			// A failed save returns 1, so the tab stays open with its changes.
			return controller.save(false) ? 0 : 1;
		case 1:
			return 0;
		// Cancel, or closing the dialog, keeps the tab open.
		default:
			return 1;
		}
	}
}
