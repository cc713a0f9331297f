/*
 * Follows the IInputValidator contract: null accepts the text, and any other string is the error
 * to show. The text is trimmed first, so " 50 " passes. "0" and "-3" get the greater-than-0
 * message, while "1.5" and numbers beyond the int range get the whole-number message.
 */
package eldanex.gui;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Checks the page size typed when a view tab is opened with a chosen page size: a whole number
 * greater than 0.
 */
class ViewPageSizeListener implements IInputValidator {
	final ConnectionTreeActions owner;

	ViewPageSizeListener(ConnectionTreeActions owner) {
		this.owner = owner;
	}

	@Override
	public String isValid(String text) {
		try {
			return Integer.parseInt(text.trim()) > 0 ? null : "The page size must be greater than 0.";
		} catch (NumberFormatException e) {
			return "The page size must be a whole number.";
		}
	}
}
