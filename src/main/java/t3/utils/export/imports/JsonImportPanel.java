/*
 * Builds the JSON import tab: a JSON file chooser filtered to *.json, then target connection,
 * database and collection fields with a drop option. A new tab starts with an empty path aimed at
 * the tree's selection. A saved tab uses its stored config, or a default one when the stored
 * config is of another type, and saving wraps the config in a JsonImportItem.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;

import t3.task.JsonImportItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.FileFilter;
import t3.utils.FileFilters;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.JsonImportConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/** The JSON import tab: a JSON file (an array of documents or one a line) into a collection. */
public class JsonImportPanel extends FileImportPanel<JsonImportConfig> {

	JsonImportPanel(Composite parent, String name, JsonImportConfig config) {
		super(parent, name, config, "JSON file:", FileField.Mode.OPEN, true, new FileFilter("JSON files (*.json)", "*.json"),
				FileFilters.ALL_FILES);
		// Runs after FileImportPanel has built the fields it fills.
		showConfig();
	}

	/** A new import into the collection chosen in the tree (any may be null). */
	public static JsonImportPanel create(TabDocument document, ClosableTab tab, Connection connection, String database,
			String collection) {
		return new JsonImportPanel(document, "JSON Import", new JsonImportConfig("", targetOf(connection, database, collection)));
	}

	/** The tab of a saved task. */
	public static JsonImportPanel create(TabDocument document, ClosableTab tab, String name, TaskConfig config) {
		return new JsonImportPanel(document, name, config instanceof JsonImportConfig ? (JsonImportConfig) config : new JsonImportConfig());
	}

	@Override
	protected Task newTask(String name, JsonImportConfig config) {
		return new JsonImportItem(name, config);
	}
}
