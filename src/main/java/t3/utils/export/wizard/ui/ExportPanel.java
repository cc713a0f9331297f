/*
 * Provides an editable tab over an ExportConfig, built on ConfigTab, which supplies the inherited
 * form, config and widget helpers. The config is the store of record. Every edit first calls
 * readForm to copy the filter, format and target from the widgets, then changes the source list,
 * then calls showConfig to redraw all widgets from the config. The format combo offers only the
 * six formats of formats(), so a combo index maps through that array rather than through
 * ExportFormat ordinals.
 */
package t3.utils.export.wizard.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.FileFilter;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportTarget;
import t3.utils.export.imports.ConfigTab;
import t3.utils.export.imports.FileField;
import t3.utils.export.items.ExportItem;
import t3.utils.export.jobs.ExportConfig;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.ExportCollection;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * The export tab: collections (or views) with an optional filter, written as JSON, CSV, a BSON
 * dump folder or a BSON archive.
 */
public class ExportPanel extends ConfigTab<ExportConfig> {

	/**
	 * The name filter for the save chooser, used only when the format is a BSON archive.
	 */
	private static final FileFilter ARCHIVES = new FileFilter("BSON archives (*.archive)", "*.archive");

	private final org.eclipse.swt.widgets.List sources;
	private final Text filter;
	private final Combo format;
	private final FileField target;

	/**
	 * Package-private, so outside code uses the create methods. The widgets are built in form
	 * order, and then showConfig fills them from the config.
	 */
	ExportPanel(Composite parent, String name, ExportConfig config) {
		super(parent, name, config);
		Label label = new Label(form, SWT.NONE);
		label.setText("Collections:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		sources = new org.eclipse.swt.widgets.List(form, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 80;
		sources.setLayoutData(data);
		filter = textField("Filter (JSON):", "");
		new Label(form, SWT.NONE).setText("Format:");
		format = new Combo(form, SWT.READ_ONLY);
		for (ExportFormat f : formats()) {
			format.add(f.getLabel());
		}
		format.addListener(SWT.Selection, e -> updateTargetMode());
		target = new FileField(form, "Target:", FileField.Mode.FOLDER);
		button("Add collection...", this::pickSource);
		button("Remove", this::removeSources);
		showConfig();
	}

	/** The formats the tab offers. */
	static ExportFormat[] formats() {
		// Returns a new array on each call. Its order fixes the combo rows, so reordering it
		// changes which format each row means.
		return new ExportFormat[] { ExportFormat.JSON_RELAXED, ExportFormat.JSON_CANONICAL, ExportFormat.JSON_SIMPLE_MULTILINE,
				ExportFormat.CSV, ExportFormat.MONGODUMP, ExportFormat.BSON_ARCHIVE };
	}

	/** An empty export tab (the items are set with setExportItems). */
	public static ExportPanel create(TabDocument document, ClosableTab tab) {
		// Starts from an empty ExportConfig; the caller then sets the sources with setExportItems.
		return new ExportPanel(document, "Export", new ExportConfig());
	}

	/** The tab of a saved export task (loadItem shows it). */
	public static ExportPanel create(TabDocument document, ClosableTab tab, String name) {
		return new ExportPanel(document, name, new ExportConfig());
	}

	/** Shows a saved export task's configuration. */
	public void loadItem(t3.task.ExportItem item) {
		TaskConfig saved = item.getExportConfig();
		// Works on a copy, so edits in the tab leave the task's own config untouched. A config of
		// any other type is replaced by an empty ExportConfig.
		config = saved instanceof ExportConfig ? ((ExportConfig) saved).copy() : new ExportConfig();
		setName(item.getName());
		showConfig();
	}

	/** Sets the collections to export (sources or other export items) and the format (null: keep). */
	public void setExportItems(List<?> items, ExportFormat targetFormat) {
		// Saves the current filter, format and target first, because showConfig below redraws
		// every widget from the config.
		readForm();
		config.getSources().clear();
		if (items != null) {
			for (Object item : items) {
				if (item instanceof ExportSource) {
					config.getSources().add((ExportSource) item);
				} else if (item instanceof ExportItem && ((ExportItem) item).getCollectionName() != null) {
					ExportItem e = (ExportItem) item;
					config.getSources().add(new ExportCollection(e.getConnectionId(), e.getDatabaseName(), e.getCollectionName()));
				}
			}
		}
		if (targetFormat != null) {
			// Keeps the current target path and replaces only the format.
			config.setTarget(new ExportTarget(targetFormat, config.getTarget().getPath()));
		}
		showConfig();
	}

	private void pickSource() {
		SourcePickerDialog dialog = new SourcePickerDialog(getShell(), null);
		// readForm runs only after the picker succeeds, just before the add, so unsaved form edits
		// survive the redraw.
		if (dialog.open() == 0 && dialog.getSelectedSource() != null) {
			readForm();
			config.getSources().add(dialog.getSelectedSource());
			showConfig();
		}
	}

	private void removeSources() {
		readForm();
		int[] selected = sources.getSelectionIndices();
		// Removes from the highest index first, so each removal leaves the lower indices valid.
		// The list rows match the config order because showConfig rebuilds them from it.
		for (int i = selected.length - 1; i >= 0; i--) {
			config.getSources().remove(selected[i]);
		}
		showConfig();
	}

	private ExportFormat selectedFormat() {
		int index = format.getSelectionIndex();
		// No selection reads as relaxed JSON; any other index maps through formats(), not
		// ExportFormat.values().
		return index < 0 ? ExportFormat.JSON_RELAXED : formats()[index];
	}

	private void updateTargetMode() {
		if (selectedFormat() == ExportFormat.BSON_ARCHIVE) {
			// An archive is one file, picked with a save chooser filtered to *.archive; the other
			// formats pick a folder.
			target.setMode(FileField.Mode.SAVE, ARCHIVES);
		} else {
			target.setMode(FileField.Mode.FOLDER);
		}
	}

	@Override
	protected void showConfig() {
		sources.removeAll();
		for (ExportSource source : config.getSources()) {
			sources.add(source + " @ " + source.getRootName());
		}
		filter.setText(config.getFilter());
		ExportFormat[] all = formats();
		// Selects the row that matches the config's format; a format outside formats() leaves the
		// previous selection.
		for (int i = 0; i < all.length; i++) {
			if (all[i] == config.getTarget().getFormat()) {
				format.select(i);
			}
		}
		target.setPath(config.getTarget().getPath());
		// Applied again here because select() changes the combo without firing its Selection
		// listener.
		updateTargetMode();
	}

	@Override
	protected void readForm() {
		// The filter is stored as typed, without trimming.
		config.setFilter(filter.getText());
		config.setTarget(new ExportTarget(selectedFormat(), target.getPath()));
	}

	@Override
	protected Task newTask(String name, ExportConfig config) {
		// Saving the tab produces an export task that holds this config.
		return new t3.task.ExportItem(name, config);
	}
}
