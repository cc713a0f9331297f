/*
 * Records the user's choice about unsaved changes before another task is loaded, and folds it into
 * 0 to continue or 1 to stop.
 */
package t3.task.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asked before loading another task over unsaved changes: save them first, discard them, or
 * cancel. open() is 0 when a choice was made (getChoice() tells which).
 */
public class SaveChoiceDialog {

	public enum Choice {
		SaveAndContinue, DiscardAndContinue, Cancel
	}

	private final Shell shell;
	/**
	 * Cancel until open records a choice, so getChoice before open gives Cancel.
	 */
	private Choice choice = Choice.Cancel;

	public SaveChoiceDialog(Shell shell) {
		this.shell = shell;
	}

	public int open() {
		MessageDialog dialog = new MessageDialog(shell, "Unsaved Changes", null,
				"The current task has unsaved changes. Save them before loading another task?",
				MessageDialog.QUESTION, new String[] { "Save", "Discard", "Cancel" }, 0);
		int result = dialog.open();
		// Button 0 is Save and 1 is Discard; any other result, such as closing the window, counts
		// as Cancel.
		choice = result == 0 ? Choice.SaveAndContinue : result == 1 ? Choice.DiscardAndContinue : Choice.Cancel;
		// E.g. Discard sets DiscardAndContinue and gives 0; Cancel gives 1.
		return choice == Choice.Cancel ? 1 : 0;
	}

	public Choice getChoice() {
		return choice;
	}
}
