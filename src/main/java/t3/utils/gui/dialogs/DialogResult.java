/*
 * An immutable pair of indexes returned by MessageDialogs.ask.
 */
package t3.utils.gui.dialogs;

/** The answer to a question with buttons and options: which button, which option. */
public final class DialogResult {
	/** The index of the button pressed; -1 when the dialog was closed otherwise. */
	public final int buttonIndex;
	/** The index of the option chosen. */
	public final int optionIndex;

	public DialogResult(int buttonIndex, int optionIndex) {
		this.buttonIndex = buttonIndex;
		// In MessageDialogs.ask, optionIndex keeps the default option when the user changes
		// nothing.
		this.optionIndex = optionIndex;
	}
}
