/*
 * Supplies the file field and target fields shared by the file import tabs, and keeps the path and
 * target in the config, which it updates in place. Its constructor does not call showConfig; each
 * subclass calls it after adding its own fields.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;

import t3.utils.FileFilter;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.FileImportConfig;
import t3.utils.export.jobs.MongoTarget;

/** An import tab reading a file (or folder) into a target: the path, the target connection, database (and collection). */
public abstract class FileImportPanel<C extends FileImportConfig> extends ConfigTab<C> {

	protected final FileField file;
	protected final MongoTargetFields target;

	protected FileImportPanel(Composite parent, String name, C config, String fileLabel, FileField.Mode mode,
			boolean withCollection, FileFilter... filters) {
		super(parent, name, config);
		file = new FileField(form, fileLabel, mode, filters);
		target = new MongoTargetFields(form, "Target", withCollection, true);
	}

	/** The target of a tab opened on a tree selection (connection, database, collection may be null). */
	protected static MongoTarget targetOf(Connection connection, String database, String collection) {
		// Nulls become a null id and empty names, with drop off: targetOf(null, null, "c") gives
		// (null, "", "c", false).
		return new MongoTarget(connection == null ? null : connection.getUuid(), database == null ? "" : database,
				collection == null ? "" : collection, false);
	}

	@Override
	protected void showConfig() {
		file.setPath(config.getPath());
		target.set(config.getTarget());
	}

	@Override
	protected void readForm() {
		config.setPath(file.getPath());
		config.setTarget(target.get());
	}
}
