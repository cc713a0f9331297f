/*
 * Backs the name dialog: holds the edited value and validates typed text by optionally trimming it
 * and passing it to a UnitNameValidator.
 */
package t3.eldanex.gui.reschema.input;

import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.utils.gui.dialogs.InputDialog;

/**
 * What the unit name dialog asks: a title, a message and the name (checked by the validator).
 * The flags say whether the name may be left empty, is trimmed, and gets a suggestion.
 */
public class UnitNameInput implements InputDialog.Input {

	/**
	 * Shared by all instances, so suggestions run Unit 1, Unit 2 and so on for the whole process,
	 * and a cancelled dialog still uses up its number.
	 */
	private static int counter;

	private final String title;
	private final boolean allowEmpty;
	private final boolean trim;
	private final UnitNameValidator validator;
	private String value;

	public UnitNameInput(String title, boolean allowEmpty, boolean trim, boolean suggestName, UnitNameValidator validator) {
		this.title = title;
		this.allowEmpty = allowEmpty;
		this.trim = trim;
		this.validator = validator;
		this.value = suggestName ? "Unit " + nextNumber() : "";
	}

	private static synchronized int nextNumber() {
		return ++counter;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return "Name of the unit:";
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value == null ? "" : trim ? value.trim() : value;
	}

	@Override
	public String validate(String text) {
		// allowEmpty lets through only null or empty text; whitespace-only text still reaches the
		// validator, which rejects it as blank.
		if (allowEmpty && (text == null || text.isEmpty())) {
			return null;
		}
		return validator.validate(trim && text != null ? text.trim() : text);
	}
}
