/*
 * One dialog serves both wizards and picks its page by the model's runtime type. An
 * ExportWizardModel gets the export page and Export, Open in Tab and Cancel buttons. Any other
 * model is cast to ImportWizardModel and gets one radio button per import kind in the types set.
 * The widgets are read back only when a button other than Cancel is pressed, by readAnswers, which
 * writes the answers into the model and builds the result task. If readAnswers refuses, the error
 * label shows why and the dialog stays open; otherwise the button id becomes the return code.
 */
package t3.utils.export.wizard.model.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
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

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.task.BsonArchiveImportItem;
import t3.task.BsonFolderImportItem;
import t3.task.CollectionImportItem;
import t3.task.CsvImportItem;
import t3.task.JsonImportItem;
import t3.task.SqlImportTask;
import t3.task.Task;
import t3.task.ui.ItemType;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportTarget;
import t3.utils.export.ImportJob;
import t3.utils.export.imports.FileField;
import t3.utils.export.importing.ImportChoice;
import t3.utils.export.importing.ImportWizardModel;
import t3.utils.export.jobs.BsonArchiveImportConfig;
import t3.utils.export.jobs.BsonFolderImportConfig;
import t3.utils.export.jobs.CollectionImportConfig;
import t3.utils.export.jobs.CsvImportConfig;
import t3.utils.export.jobs.JsonImportConfig;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.wizard.model.ExportWizardModel;

/**
 * The import and export wizard. With an ImportWizardModel it asks what to import from (the types
 * given); with an ExportWizardModel it asks for the collections (the tree's selection first), a
 * filter, the format and the target. open() returns 0 to run, 1 for cancel, 2 to open the
 * export in a tab (getResultItem).
 */
public class ExportWizardDialog extends Dialog {

	/**
	 * Return code of the Open in Tab button; the inherited OK and CANCEL codes are 0 and 1.
	 */
	public static final int OPEN_IN_TAB = 2;

	/**
	 * Is either an ExportWizardModel or, by cast, an ImportWizardModel; any other type fails with
	 * a ClassCastException when the import page is built.
	 */
	private final Object model;
	private final Set<ItemType> types;
	/**
	 * Runs parallel to offered: the radio button at index i stands for offered.get(i).
	 */
	private final List<Button> choices = new ArrayList<>();
	private final List<ImportChoice> offered = new ArrayList<>();
	private org.eclipse.swt.widgets.List sourceList;
	private Text filter;
	private Combo format;
	private FileField target;
	private Label error;
	/**
	 * Set by readAnswers, and null until a button other than Cancel is accepted.
	 */
	private Task resultItem;

	public ExportWizardDialog(Shell shell, Object model, Set<ItemType> types) {
		super(shell);
		this.model = model;
		this.types = types;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(model instanceof ExportWizardModel ? "Export" : "Import");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Uses two columns, with labels on the left and fields on the right; full-width rows span
		// both.
		area.setLayout(new GridLayout(2, false));
		if (model instanceof ExportWizardModel) {
			createExportPage(area);
		} else {
			createImportPage(area);
		}
		// Created after either page, so it always sits last and spans both columns. It stays empty
		// until readAnswers reports a problem.
		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	private void createImportPage(Composite area) {
		Label label = new Label(area, SWT.NONE);
		label.setText("Import from:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		ImportWizardModel importModel = (ImportWizardModel) model;
		for (ImportChoice choice : ImportChoice.values()) {
			// Only kinds whose task type is in types get a button, in ImportChoice declaration
			// order.
			if (types.contains(choice.getTaskType())) {
				Button button = new Button(area, SWT.RADIO);
				button.setText(choice.getDescription());
				button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				button.setSelection(choice == importModel.getChoice());
				choices.add(button);
				offered.add(choice);
			}
		}
		// If the model's current choice is not offered, the first offered button is preselected,
		// so one radio is always on. With nothing offered, there are no buttons, and readAnswers
		// keeps the model's choice.
		if (!offered.isEmpty() && !offered.contains(importModel.getChoice())) {
			choices.get(0).setSelection(true);
		}
	}

	private void createExportPage(Composite area) {
		ExportWizardModel exportModel = (ExportWizardModel) model;
		// Only an empty source list is seeded from the connection tree's current selection, and
		// sources already in the model are kept. Nothing is added when there is no window or no
		// tab state.
		if (exportModel.getSource().isEmpty()) {
			ConnectionTreeActions window = ConnectionTreeActions.getInstance();
			if (window != null && window.getTabState() != null) {
				exportModel.getSource().addAll(ExportSourceFactory.fromTreeNodes(window.getTabState().getSelectedNodes()));
			}
		}
		Label label = new Label(area, SWT.NONE);
		label.setText("Collections:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		sourceList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 90;
		data.widthHint = 420;
		sourceList.setLayoutData(data);
		// An empty cell that places the button row under the list, in the right column.
		new Label(area, SWT.NONE);
		Composite buttons = new Composite(area, SWT.NONE);
		buttons.setLayout(new GridLayout(2, false));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add...");
		add.addListener(SWT.Selection, e -> {
			SourcePickerDialog picker = new SourcePickerDialog(getShell(), null);
			// The source is added only when the picker returns OK (0) with a source chosen.
			if (picker.open() == 0 && picker.getSelectedSource() != null) {
				exportModel.getSource().add(picker.getSelectedSource());
				showSources();
			}
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.addListener(SWT.Selection, e -> {
			int[] selected = sourceList.getSelectionIndices();
			// Removes from the highest index down, so earlier removals don't shift the indices
			// still to be removed. For example, selection [1, 3] removes 3 and then 1.
			for (int i = selected.length - 1; i >= 0; i--) {
				exportModel.getSource().remove(selected[i]);
			}
			showSources();
		});
		new Label(area, SWT.NONE).setText("Filter (JSON):");
		filter = new Text(area, SWT.BORDER);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filter.setText(exportModel.getFilter());
		new Label(area, SWT.NONE).setText("Format:");
		format = new Combo(area, SWT.READ_ONLY);
		for (ExportFormat f : ExportFormat.values()) {
			format.add(f.getLabel());
		}
		// The combo holds every ExportFormat in declaration order, so a format's ordinal is its
		// combo index.
		format.select(exportModel.getTarget().getFormat().ordinal());
		target = new FileField(area, "Target folder or archive:", FileField.Mode.FOLDER);
		target.setPath(exportModel.getTarget().getPath());
		// A BSON archive target is picked with a save-file chooser, and every other format with a
		// folder chooser. This runs only when the user changes the combo.
		format.addListener(SWT.Selection, e -> target.setMode(selectedFormat() == ExportFormat.BSON_ARCHIVE
				? FileField.Mode.SAVE : FileField.Mode.FOLDER));
		showSources();
	}

	private ExportFormat selectedFormat() {
		// No selection (-1) falls back to the first format.
		return ExportFormat.values()[Math.max(0, format.getSelectionIndex())];
	}

	private void showSources() {
		// Rebuilt from the model each time, so list row i always shows source i; Remove relies on
		// that.
		sourceList.removeAll();
		for (ExportSource source : ((ExportWizardModel) model).getSource()) {
			// Each row reads database.collection @ connection name, e.g. shop.orders @ Local.
			sourceList.add(source + " @ " + source.getRootName());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (model instanceof ExportWizardModel) {
			// Export is the default button with code 0; Open in Tab returns OPEN_IN_TAB.
			createButton(parent, OK, "Export", true);
			createButton(parent, OPEN_IN_TAB, "Open in Tab", false);
		} else {
			createButton(parent, OK, "Open", true);
		}
		createButton(parent, CANCEL, "Cancel", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel closes without reading the form. Any other button closes only when readAnswers
		// succeeds, and its id becomes the value that open() returns.
		if (buttonId != CANCEL && !readAnswers(buttonId)) {
			return;
		}
		setReturnCode(buttonId);
		close();
	}

	/** Stores the answers in the model; false (with the reason shown) when they are incomplete. */
	private boolean readAnswers(int buttonId) {
		if (model instanceof ExportWizardModel) {
			ExportWizardModel exportModel = (ExportWizardModel) model;
			// The filter is trimmed before it is stored.
			exportModel.setFilter(filter.getText().trim());
			exportModel.setTarget(new ExportTarget(selectedFormat(), target.getPath()));
			// Open in Tab skips validation, so an incomplete export still opens. Export requires
			// validate() to return null, and any other result is shown as the error.
			String problem = buttonId == OPEN_IN_TAB ? null : exportModel.toConfig().validate();
			if (problem != null) {
				error.setText(problem);
				// Lays out the label's parent again so the wrapped message gets room.
				error.getParent().layout();
				return false;
			}
			// toConfig runs again here, so the task holds a new ExportConfig object built from the
			// same answers.
			resultItem = new t3.task.ExportItem("Export", exportModel.toConfig());
			return true;
		}
		ImportWizardModel importModel = (ImportWizardModel) model;
		// Takes the choice of whichever radio is selected. With no buttons, the model's choice is
		// left unchanged.
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i).getSelection()) {
				importModel.setChoice(offered.get(i));
			}
		}
		// The task is built from the model's choice, so when no kind was offered it uses whatever
		// choice the model already held.
		resultItem = newImportItem(importModel.getChoice());
		return true;
	}

	/** A new task of the kind, with an empty configuration. */
	private static Task newImportItem(ImportChoice choice) {
		// Every new task is named after its kind's task type description.
		String name = choice.getTaskType().getDescription();
		switch (choice) {
		case CSV:
			return new CsvImportItem(name, new CsvImportConfig());
		case SQL:
			return new SqlImportTask(name, new ImportJob());
		case BSON_ARCHIVE:
			return new BsonArchiveImportItem(name, new BsonArchiveImportConfig());
		case BSON_FOLDER:
			return new BsonFolderImportItem(name, new BsonFolderImportConfig(), "");
		case COLLECTION:
			return new CollectionImportItem(name, new CollectionImportConfig());
		// Every choice not listed above gets a JSON import task with an empty configuration.
		default:
			return new JsonImportItem(name, new JsonImportConfig());
		}
	}

	/** The task the answers describe (an export, or a new import of the chosen kind). */
	public Task getResultItem() {
		return resultItem;
	}
}
