/*
 * Builds the BSON folder import tab: a folder chooser plus a target connection and database, with
 * a drop option but no collection field. A new tab targets the tree's connection with an empty
 * database. A saved tab uses its stored config, taking the given folder only when that config has
 * no path.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;

import t3.task.BsonFolderImportItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.BsonFolderImportConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/** The BSON folder import tab: each name.bson file of a dump folder into the collection "name" of the target database. */
public class BsonFolderImportPanel extends FileImportPanel<BsonFolderImportConfig> {

	BsonFolderImportPanel(Composite parent, String name, BsonFolderImportConfig config) {
		super(parent, name, config, "BSON dump folder:", FileField.Mode.FOLDER, false);
		showConfig();
	}

	/** A new import from the folder (may be empty) into the connection (may be null). */
	public static BsonFolderImportPanel create(TabDocument document, ClosableTab tab, Connection connection, String name,
			String folder) {
		// targetOf turns the null collection into an empty string.
		BsonFolderImportConfig config = new BsonFolderImportConfig(folder, targetOf(connection, "", null));
		return new BsonFolderImportPanel(document, name == null || name.isEmpty() ? "BSON Folder Import" : name, config);
	}

	/** The tab of a saved task (the folder given when the configuration has none). */
	public static BsonFolderImportPanel create(TabDocument document, ClosableTab tab, TaskConfig config, String name,
			String folder) {
		BsonFolderImportConfig c = config instanceof BsonFolderImportConfig ? (BsonFolderImportConfig) config
				: new BsonFolderImportConfig();
		// getPath must be non-null here; a stored non-empty path is kept and the given folder is
		// ignored.
		if (c.getPath().isEmpty() && folder != null) {
			c.setPath(folder);
		}
		return new BsonFolderImportPanel(document, name, c);
	}

	@Override
	protected Task newTask(String name, BsonFolderImportConfig config) {
		// The folder path is passed twice: inside the config and as a separate argument.
		return new BsonFolderImportItem(name, config, config.getPath());
	}
}
