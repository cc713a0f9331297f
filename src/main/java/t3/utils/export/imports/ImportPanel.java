/*
 * Builds the BSON archive import tab: an archive file chooser plus target connection and database
 * fields, with a drop option but no collection field. A new tab targets the tree's connection and
 * database with an empty archive path. A saved tab uses its stored config, or a default one when
 * the stored config is of another type.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;

import t3.task.BsonArchiveImportItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.FileFilter;
import t3.utils.FileFilters;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.BsonArchiveImportConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * The BSON archive import tab: the collections of a mongodump archive into the target connection
 * (into the target database when one is entered, else into the databases they were dumped from).
 */
public class ImportPanel extends FileImportPanel<BsonArchiveImportConfig> {

	ImportPanel(Composite parent, String name, BsonArchiveImportConfig config) {
		super(parent, name, config, "BSON archive:", FileField.Mode.OPEN, false,
				new FileFilter("BSON archives (*.archive, *.gz)", "*.archive;*.agz"), FileFilters.ALL_FILES);
		// The hint shows in the empty database field, because an empty database keeps the
		// archive's own database names.
		target.getDatabaseField().setMessage("(empty: the archive's databases)");
		showConfig();
	}

	public static ImportPanel create(TabDocument document, ClosableTab tab, Connection connection, String database,
			String collection) {
		return new ImportPanel(document, "BSON Archive Import",
				new BsonArchiveImportConfig("", targetOf(connection, database, null)));
	}

	/** The tab of a saved task. */
	public static ImportPanel create(TabDocument document, ClosableTab tab, TaskConfig config, String name) {
		return new ImportPanel(document, name,
				config instanceof BsonArchiveImportConfig ? (BsonArchiveImportConfig) config : new BsonArchiveImportConfig());
	}

	@Override
	protected Task newTask(String name, BsonArchiveImportConfig config) {
		// Save as task wraps a copy of the config in a BsonArchiveImportItem.
		return new BsonArchiveImportItem(name, config);
	}
}
