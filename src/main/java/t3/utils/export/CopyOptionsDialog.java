/*
 * Dialog that collects the options for pasting a collection whose name is taken in the target.
 * setSourceAndTarget and setTargetMode must be called before the dialog opens, because
 * createDialogArea reads their fields. Widgets exist only for the choices the CopyKind and flags
 * allow, and absent ones are null. isValid checks the new name and enables only the controls of
 * the selected mode. On OK, buttonPressed copies widget state into plain fields, which the getters
 * return after the dialog is closed.
 */
package t3.utils.export;

import java.util.LinkedHashMap;
import java.util.Map;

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
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Asked when a pasted collection's name is already in the target database: append to it (and
 * what to do with documents whose _id is there already), replace it, or copy under a new name;
 * whether to copy the indexes; and, with more collections to come, whether the choice holds for
 * all of them.
 */
public class CopyOptionsDialog extends BaseDialog {
	private final String copyName;
	private final boolean offerApplyToAll;
	private final boolean offerIndexes;
	private final boolean validatorNote;
	private final CopyKind kind;
	/**
	 * Empty until setSourceAndTarget, which gives the intro text its "db.collection @ connection"
	 * and "db @ connection" parts.
	 */
	private String source = "";
	private String target = "";
	private String targetCollection;
	/**
	 * Starts as the kind's first allowed mode and follows the radio selection.
	 */
	private TargetMode targetMode;
	/**
	 * Insertion order follows the kind's modes. The map also tells createDialogArea whether
	 * APPEND, and so the clash controls, is offered.
	 */
	private final Map<TargetMode, Button> modes = new LinkedHashMap<>();
	private Text newName;
	private Combo clash;
	private Button keepDuplicates;
	private Button copyIndexes;
	private Button applyToAll;
	private Label error;
	// the values taken at OK
	private ClashMode clashMode = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
	/**
	 * These defaults are what the getters return for options the dialog did not show.
	 */
	private boolean keep = true;
	private boolean indexes = true;
	private boolean all;
	private String name;

	public CopyOptionsDialog(Shell parentShell, String copyName, boolean offerApplyToAll, boolean offerIndexes, boolean validatorNote, CopyKind kind) {
		super(parentShell);
		this.copyName = copyName;
		this.offerApplyToAll = offerApplyToAll;
		this.offerIndexes = offerIndexes;
		this.validatorNote = validatorNote;
		// A null kind falls back to DEFAULT, which allows every mode.
		this.kind = kind == null ? CopyKind.DEFAULT : kind;
		this.targetMode = this.kind.getTargetModes()[0];
		// getNewName has a value even if no name field is ever shown.
		this.name = copyName;
	}

	public void setSourceAndTarget(Connection sourceConnection, String sourceDatabase, String sourceCollection,
			Connection targetConnection, String targetDatabase, String targetCollection) {
		this.source = sourceDatabase + "." + sourceCollection + " @ " + sourceConnection.getDisplayName();
		this.target = targetDatabase + " @ " + targetConnection.getDisplayName();
		this.targetCollection = targetCollection;
	}

	/** Preselects a mode (if this kind of copy allows it). */
	public void setTargetMode(TargetMode mode) {
		// A mode outside the kind's list is ignored. Example: REPLACE_ONLY asked for APPEND keeps
		// REPLACE_TARGET.
		for (TargetMode allowed : kind.getTargetModes()) {
			if (allowed == mode) {
				targetMode = mode;
			}
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Copy Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label intro = new Label(area, SWT.WRAP);
		intro.setText("Copy " + source + "\ninto " + target + ".\n\nA collection named '" + targetCollection + "' is already there. Copy as:");
		intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Two-column grid: each radio is followed by the name field (new target) or an empty
		// filler label, so every radio stays in the first column.
		for (TargetMode mode : kind.getTargetModes()) {
			Button radio = new Button(area, SWT.RADIO);
			radio.setText(mode == TargetMode.CREATE_NEW_TARGET ? "New collection named:" : mode.getDescription());
			radio.setSelection(mode == targetMode);
			radio.addListener(SWT.Selection, e -> {
				if (radio.getSelection()) {
					targetMode = mode;
					contentChanged();
				}
			});
			modes.put(mode, radio);
			if (mode == TargetMode.CREATE_NEW_TARGET) {
				newName = new Text(area, SWT.BORDER);
				newName.setText(copyName);
				newName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				newName.addModifyListener(e -> contentChanged());
			} else {
				new Label(area, SWT.NONE);
			}
		}
		// clash and keepDuplicates are created together or not at all, and both stay null when
		// APPEND is not offered. isValid and buttonPressed test only clash.
		if (modes.containsKey(TargetMode.APPEND)) {
			new Label(area, SWT.NONE).setText("Documents with an _id already there:");
			clash = new Combo(area, SWT.READ_ONLY);
			for (ClashMode mode : ClashMode.values()) {
				clash.add(mode.getDescription());
			}
			// Combo index equals ClashMode ordinal because the combo was filled from values() in
			// order.
			clash.select(ClashMode.INSERT_WITH_NEW_ID_ON_CLASH.ordinal());
			keepDuplicates = check(area, "Insert equal documents again (keep duplicates)", true);
		}
		if (offerIndexes) {
			copyIndexes = check(area, "Copy the indexes", true);
		}
		if (offerApplyToAll) {
			applyToAll = check(area, "Do the same for the other collections with a name already in the target", false);
		}
		if (validatorNote) {
			Label note = new Label(area, SWT.WRAP);
			note.setText("Note: the source has a document validator; an existing target keeps its own.");
			note.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	private static Button check(Composite parent, String label, boolean selected) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setSelection(selected);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// The same call the radio and text listeners make, run once here so the first state is
		// checked and enabled before any edit.
		contentChanged();
		return contents;
	}

	@Override
	protected boolean isValid() {
		String message = null;
		// Only a new collection name is checked, after trimming. newName exists whenever this mode
		// is selected, because every allowed mode gets its radio. Example: "system.js" and "a$b"
		// are refused, and so is the name already in the target.
		if (targetMode == TargetMode.CREATE_NEW_TARGET) {
			String text = newName.getText().trim();
			if (text.isEmpty()) {
				message = "Please enter a name for the new collection.";
			} else if (text.equals(targetCollection)) {
				message = "A collection named '" + text + "' is already in the target.";
			} else if (text.contains("$") || text.startsWith("system.")) {
				message = "A collection name must not contain '$' or start with 'system.'.";
			}
		}
		// Besides validating, this keeps each control enabled only while its mode is selected.
		if (newName != null) {
			newName.setEnabled(targetMode == TargetMode.CREATE_NEW_TARGET);
		}
		if (clash != null) {
			clash.setEnabled(targetMode == TargetMode.APPEND);
			keepDuplicates.setEnabled(targetMode == TargetMode.APPEND);
		}
		error.setText(message == null ? "" : message);
		return message == null;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Widget state is read before super.buttonPressed, which on OK closes the dialog and
		// disposes the widgets.
		if (buttonId == IDialogConstants.OK_ID) {
			if (clash != null) {
				clashMode = ClashMode.values()[clash.getSelectionIndex()];
				keep = keepDuplicates.getSelection();
			}
			// With no checkbox shown, indexes are copied and the choice is not applied to the
			// others.
			indexes = copyIndexes == null || copyIndexes.getSelection();
			all = applyToAll != null && applyToAll.getSelection();
			// The trimmed field text is taken whatever the mode; it matters only for
			// CREATE_NEW_TARGET.
			name = newName == null ? copyName : newName.getText().trim();
		}
		super.buttonPressed(buttonId);
	}

	public TargetMode getTargetMode() {
		return targetMode;
	}

	public ClashMode getClashMode() {
		return clashMode;
	}

	public boolean isKeepDuplicates() {
		return keep;
	}

	public boolean isCopyIndexes() {
		return indexes;
	}

	public boolean isApplyToAll() {
		return all;
	}

	/** The new collection's name (CREATE_NEW_TARGET). */
	public String getNewName() {
		return name;
	}
}
