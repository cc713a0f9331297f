/*
 * Shows the given ValidationRules in a JSON text box and two read-only combos, checks the text on
 * every change, and turns the entries into a new ValidationRules when OK is pressed.
 * setValidationInfo and setCollectionName must be called before the dialog opens, because the area
 * and the title read them when built. getValidator returns the result afterwards.
 */
package t3.eldanex.gui.validation;

import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Edits a collection's validator: the validator as JSON (a query or {$jsonSchema: ...}; empty =
 * none), the validation level and action. OK is possible only for valid JSON.
 */
public class ValidatorDialog extends BaseDialog {
	/**
	 * The first item of each list is what the combo shows when the rules give no value or an
	 * unknown one.
	 */
	static final String[] LEVELS = { "strict", "moderate", "off" };
	static final String[] ACTIONS = { "error", "warn" };
	private final Connection connection;
	private final String databaseName;
	private String collectionName;
	private ValidationRules rules = new ValidationRules();
	private Text validatorText;
	private Combo level;
	private Combo action;
	private Label error;
	/**
	 * Stays null unless OK was pressed.
	 */
	private ValidationRules result;

	public ValidatorDialog(Shell parentShell, Connection connection, String databaseName) {
		super(parentShell);
		this.connection = connection;
		this.databaseName = databaseName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	/** The rules shown when the dialog opens. */
	public void setValidationInfo(ValidationRules rules) {
		// Null rules become empty ones, so the dialog opens with no validator and with the first
		// level and action.
		this.rules = rules == null ? new ValidationRules() : rules;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Validator: " + databaseName + "." + collectionName + (connection == null ? "" : " @ " + connection.getDisplayName()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label label = new Label(area, SWT.NONE);
		label.setText("Validator (JSON, empty for none):");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		validatorText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = 520;
		data.heightHint = 260;
		validatorText.setLayoutData(data);
		// A null or empty validator shows as empty text; any other is shown as indented relaxed
		// JSON.
		validatorText.setText(rules.validator == null || rules.validator.isEmpty() ? ""
				: rules.validator.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build()));
		new Label(area, SWT.NONE).setText("Validation level:");
		level = combo(area, LEVELS, rules.level);
		new Label(area, SWT.NONE).setText("Validation action:");
		action = combo(area, ACTIONS, rules.action);
		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		validatorText.addModifyListener(e -> contentChanged());
		return area;
	}

	private static Combo combo(Composite parent, String[] items, String value) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(items);
		combo.select(0);
		// Selects the matching item if there is one; a null value matches none and keeps index 0.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(value)) {
				combo.select(i);
			}
		}
		return combo;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Runs the check once the button bar exists as well, so the first text is judged before
		// any edit.
		contentChanged();
		return contents;
	}

	@Override
	protected boolean isValid() {
		String message = parseError(validatorText.getText());
		// Besides answering, shows the parse message under the combos, or clears it.
		error.setText(message == null ? "" : message);
		return message == null;
	}

	/** Null when the text is empty or a JSON document, else why not. */
	static String parseError(String text) {
		// Blank text means no validator and counts as valid.
		if (text.trim().isEmpty()) {
			return null;
		}
		try {
			Document.parse(text);
			return null;
		} catch (JsonParseException | IllegalArgumentException | BsonInvalidOperationException e) {
			return "Invalid JSON: " + e.getMessage();
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			String text = validatorText.getText().trim();
			// Read before super.buttonPressed, because pressing OK closes the dialog and disposes
			// these widgets. Empty text gives an empty Document, not null.
			result = new ValidationRules(text.isEmpty() ? new Document() : Document.parse(text), level.getText(), action.getText());
		}
		super.buttonPressed(buttonId);
	}

	/** The rules entered (after OK). */
	public ValidationRules getValidator() {
		return result;
	}
}
