/*
 * Builds the CSV import tab on FileImportPanel: a CSV file field filtered to *.csv and *.txt, the
 * target connection, database and collection, and a delimiter text field. It adds the delimiter to
 * the config round trip by extending showConfig and readForm, and it saves the config as a
 * CsvImportItem.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.task.CsvImportItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.FileFilter;
import t3.utils.FileFilters;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.CsvImportConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/** The CSV import tab: a CSV file with a header row into a collection. */
public class AccessEditingSupport extends FileImportPanel<CsvImportConfig> {

	private final Text delimiter;

	AccessEditingSupport(Composite parent, String name, CsvImportConfig config) {
		super(parent, name, config, "CSV file:", FileField.Mode.OPEN, true, new FileFilter("CSV files (*.csv)", "*.csv;*.txt"),
				FileFilters.ALL_FILES);
		delimiter = textField("Delimiter (\\t for tab):", config.getDelimiter());
		// Called here rather than in FileImportPanel, because only at this point has the delimiter
		// field been built.
		showConfig();
	}

	/** A new import into the collection chosen in the tree (config null: a new one). */
	public static AccessEditingSupport create(TabDocument document, ClosableTab tab, CsvImportConfig config,
			Connection connection, String database, String collection) {
		// A null config starts an import of an empty path into the tree's selection; a given
		// config is used as it is, and the tree selection is then ignored.
		CsvImportConfig c = config != null ? config : new CsvImportConfig("", targetOf(connection, database, collection));
		return new AccessEditingSupport(document, "CSV Import", c);
	}

	/** The tab of a saved task. */
	public static AccessEditingSupport create(TabDocument document, ClosableTab tab, String name, TaskConfig config) {
		return new AccessEditingSupport(document, name, config instanceof CsvImportConfig ? (CsvImportConfig) config : new CsvImportConfig());
	}

	@Override
	protected void showConfig() {
		super.showConfig();
		// The check covers a call made before the constructor assigns delimiter, while the field
		// is still null.
		if (delimiter != null) {
			delimiter.setText(config.getDelimiter());
		}
	}

	@Override
	protected void readForm() {
		super.readForm();
		config.setDelimiter(delimiter.getText());
	}

	@Override
	protected Task newTask(String name, CsvImportConfig config) {
		return new CsvImportItem(name, config);
	}
}
