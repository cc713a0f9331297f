/*
 * Collects the settings for creating a collection in one database and hands them back through
 * getters after OK. Building the dialog area lists the database's collections and views once, adds
 * a name field and four tabs, and wires every text field and check box to contentChanged. isValid
 * runs check, shows its first message under the tabs and reports whether OK may be pressed. On OK,
 * buttonPressed copies the widget values into plain fields before the dialog closes, so the
 * getters still work after the widgets are gone.
 */
package t3.eldanex.gui.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.bson.json.JsonParseException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;

import eldanex.gui.CollationEditor;
import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Asks for a new collection: its name (refused when empty, invalid or already used), capped
 * (size, max documents), validator, collation, time series (time and meta field, granularity,
 * expiry) and storage engine options. OK is possible only when all is valid.
 */
public class NewCollectionDialog extends BaseDialog {
	private final Connection connection;
	private final String databaseName;
	/**
	 * Names of the database's collections and views, read once when the dialog area is built;
	 * checkName refuses any name in it.
	 */
	private List<String> existing = new ArrayList<>();
	private Text name;
	private Button capped;
	private Text size;
	private Text max;
	private Text validator;
	private Combo level;
	private Combo action;
	private CollationEditor collation;
	private Button timeSeries;
	private Text timeField;
	private Text metaField;
	private Combo granularity;
	private Text expireAfter;
	private Text storage;
	private Label error;
	// the values taken at OK
	private String collectionName;
	private boolean isCapped;
	private long sizeValue;
	private long maxValue;
	private String storageOptions = "";
	private ValidationRules validation;
	private Optional<Document> collationValue = Optional.empty();
	private boolean isTimeSeries;
	private long expireAfterSeconds;
	/**
	 * Stays null unless OK is pressed with the time series box ticked.
	 */
	private TimeSeriesOptions timeSeriesOptions;

	public NewCollectionDialog(Shell parentShell, Connection connection, String databaseName) {
		super(parentShell);
		this.connection = connection;
		this.databaseName = databaseName;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Collection to " + databaseName);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		try {
			// If listing fails with a RuntimeException, the list is left empty, so the dialog
			// still opens but no name is refused as a duplicate.
			existing = new ArrayList<>(connection.getCollectionNames(databaseName, true));
			connection.getViews(databaseName).forEach(v -> existing.add(v.name));
		} catch (RuntimeException e) {
			existing = new ArrayList<>();
		}
		new Label(area, SWT.NONE).setText("Collection name:");
		name = text(area, SWT.NONE);
		TabFolder tabs = new TabFolder(area, SWT.TOP);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite options = page(tabs, "Options");
		capped = check(options, "Capped collection");
		new Label(options, SWT.NONE).setText("Size (bytes):");
		size = text(options, SWT.NONE);
		new Label(options, SWT.NONE).setText("Max documents:");
		max = text(options, SWT.NONE);
		new Label(options, SWT.NONE).setText("Storage engine options (JSON):");
		storage = text(options, SWT.MULTI | SWT.V_SCROLL);
		((GridData) storage.getLayoutData()).heightHint = 60;

		Composite validation = page(tabs, "Validation");
		Label hint = new Label(validation, SWT.NONE);
		hint.setText("Validator (JSON query or {$jsonSchema: ...}; empty for none):");
		hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		validator = new Text(validation, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.heightHint = 120;
		validator.setLayoutData(data);
		new Label(validation, SWT.NONE).setText("Validation level:");
		level = combo(validation, "strict", "moderate", "off");
		new Label(validation, SWT.NONE).setText("Validation action:");
		action = combo(validation, "error", "warn");

		Composite collationPage = page(tabs, "Collation");
		// The change callback does nothing, so collation edits never re-run validation; check does
		// not look at the collation anyway.
		collation = CollationEditor.create(collationPage, SWT.NONE, () -> { });
		collation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite series = page(tabs, "Time Series");
		timeSeries = check(series, "Time series collection");
		new Label(series, SWT.NONE).setText("Time field:");
		timeField = text(series, SWT.NONE);
		new Label(series, SWT.NONE).setText("Meta field (optional):");
		metaField = text(series, SWT.NONE);
		new Label(series, SWT.NONE).setText("Granularity:");
		granularity = combo(series, "seconds", "minutes", "hours");
		new Label(series, SWT.NONE).setText("Expire after (seconds, 0 = never):");
		expireAfter = text(series, SWT.NONE);

		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Every text field and both check boxes re-run validation on each change; the read-only
		// combos are left out because any of their choices is valid.
		for (Text t : List.of(name, size, max, validator, timeField, metaField, expireAfter, storage)) {
			t.addModifyListener(e -> contentChanged());
		}
		for (Button b : List.of(capped, timeSeries)) {
			b.addListener(SWT.Selection, e -> contentChanged());
		}
		name.setFocus();
		return area;
	}

	/**
	 * Adds a tab whose page is a two-column grid, which suits the label-then-field pairs placed on
	 * it.
	 */
	private static Composite page(TabFolder tabs, String title) {
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		Composite page = new Composite(tabs, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		item.setControl(page);
		return page;
	}

	private static Text text(Composite parent, int style) {
		Text text = new Text(parent, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	private static Button check(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}

	/**
	 * Read-only, so only the listed values can be chosen; the first is preselected, giving
	 * "strict", "error" and "seconds" until changed.
	 */
	private static Combo combo(Composite parent, String... items) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(items);
		combo.select(0);
		return combo;
	}

	@Override
	protected Control createContents(Composite parent) {
		// Validation runs only after super.createContents, which in JFace also builds the button
		// bar, so the first check can enable or disable an existing OK button.
		Control contents = super.createContents(parent);
		contentChanged();
		return contents;
	}

	@Override
	protected boolean isValid() {
		String message = check();
		// Relayout so a longer wrapped message gets room.
		error.setText(message == null ? "" : message);
		error.getParent().layout();
		return message == null;
	}

	/** Why the entries cannot be accepted, or null. */
	String check() {
		// Checks run in order and the first failing one wins, so a bad name hides any later
		// problem.
		String message = checkName(name.getText(), existing);
		if (message != null) {
			return message;
		}
		// number gives 0 for empty and -1 for junk, so "", "abc" and "-5" are all refused here,
		// while "4096" passes.
		if (capped.getSelection() && number(size.getText()) <= 0) {
			return "A capped collection needs a size in bytes.";
		}
		// Empty means no limit; otherwise any negative result, from junk like "ten" or a typed
		// "-3", is refused.
		if (!max.getText().trim().isEmpty() && number(max.getText()) < 0) {
			return "Max documents must be a number.";
		}
		for (Text json : List.of(validator, storage)) {
			if (!json.getText().trim().isEmpty()) {
				try {
					// Parsed only to test it; buttonPressed parses the validator again and passes
					// the storage text on as a string.
					Document.parse(json.getText());
				} catch (JsonParseException | IllegalArgumentException e) {
					return (json == validator ? "Validator" : "Storage engine options") + ": invalid JSON (" + e.getMessage() + ")";
				}
			}
		}
		if (timeSeries.getSelection()) {
			if (timeField.getText().trim().isEmpty()) {
				return "A time series collection needs a time field.";
			}
			// Reached only once a time field is given, so a capped time series without a time
			// field gets the time field message first.
			if (capped.getSelection()) {
				return "A time series collection cannot be capped.";
			}
			if (!expireAfter.getText().trim().isEmpty() && number(expireAfter.getText()) < 0) {
				return "Expire after must be a number of seconds.";
			}
		}
		return null;
	}

	/** Why a collection name cannot be used in the database, or null. */
	public static String checkName(String name, List<String> existing) {
		if (name == null || name.trim().isEmpty()) {
			return "Please enter a collection name.";
		}
		// "a$b" and "system.profile" are refused; the duplicate test is an exact, case-sensitive
		// list match, so "Orders" passes when only "orders" exists.
		if (name.contains("$") || name.indexOf('\0') >= 0) {
			return "A collection name must not contain '$' or the null character.";
		}
		if (name.startsWith("system.")) {
			return "Names starting with 'system.' are reserved.";
		}
		if (existing.contains(name)) {
			return "A collection or view named '" + name + "' already exists.";
		}
		return null;
	}

	/** The number in the text; 0 when empty, -1 when not a number. */
	private static long number(String text) {
		// The text is trimmed first, so " 12 " reads as 12; a typed "-1" also comes back as -1,
		// which is why callers treat every negative as invalid.
		if (text.trim().isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The values must be read here, before super.buttonPressed, because for OK JFace
			// closes the dialog and disposes the widgets.
			collectionName = name.getText().trim();
			isCapped = capped.getSelection();
			// Math.max clamps the -1 of a non-number to 0, and an empty field already gives 0.
			sizeValue = Math.max(0, number(size.getText()));
			maxValue = Math.max(0, number(max.getText()));
			storageOptions = storage.getText().trim();
			// An empty validator means none; level and action are kept only when there is one.
			validation = validator.getText().trim().isEmpty() ? null
					: new ValidationRules(Document.parse(validator.getText()), level.getText(), action.getText());
			collationValue = collation.getDocument();
			isTimeSeries = timeSeries.getSelection();
			// Read and clamped even when time series is off; callers get it either way.
			expireAfterSeconds = Math.max(0, number(expireAfter.getText()));
			if (isTimeSeries) {
				timeSeriesOptions = new TimeSeriesOptions(timeField.getText().trim())
						.granularity(TimeSeriesGranularity.valueOf(granularity.getText().toUpperCase()));
				if (!metaField.getText().trim().isEmpty()) {
					timeSeriesOptions.metaField(metaField.getText().trim());
				}
			}
		}
		super.buttonPressed(buttonId);
	}

	public String getCollectionName() {
		return collectionName;
	}

	public boolean isCapped() {
		return isCapped;
	}

	public long getSize() {
		return sizeValue;
	}

	public long getMaxDocuments() {
		return maxValue;
	}

	/** Storage engine options as JSON, "" for none. */
	public String getStorageOptions() {
		return storageOptions;
	}

	/** The validator with its level and action, null for none. */
	public ValidationRules getValidation() {
		return validation;
	}

	public Optional<Document> getCollation() {
		return collationValue;
	}

	public boolean isTimeSeries() {
		return isTimeSeries;
	}

	public long getExpireAfterSeconds() {
		return expireAfterSeconds;
	}

	/** Null unless a time series collection. */
	public TimeSeriesOptions getTimeSeriesOptions() {
		return timeSeriesOptions;
	}
}
