/*
 * A task holding a MigrationToSqlConfig under the migrationConfig key. getConnectionIds lists only
 * the MongoDB id, so the base check covers that one. areConnectionsValid further requires the SQL
 * connection id to be set and present among the saved SQL connections. A run resolves the source
 * MongoDB database and opens the target JDBC connection through an AppImportContext, then hands
 * both to the config. The JDBC connection is closed however the run ends.
 */
package t3.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.task.ui.ItemType;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.export.units.AppImportContext;
import t3.utils.sqlexport.MigrationToSqlConfig;

/** A saved migration of MongoDB collections to SQL tables. */
public class MigrationToSqlItem extends Task {

	private final MigrationToSqlConfig config;

	public MigrationToSqlItem(String name, MigrationToSqlConfig config) {
		super(name);
		this.config = config;
	}

	protected MigrationToSqlItem(Map map) {
		super(map);
		this.config = MigrationToSqlConfig.fromMap((Map) map.get("migrationConfig"));
	}

	public static MigrationToSqlItem fromMap(Map map) {
		return new MigrationToSqlItem(map);
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("migrationConfig", config.toMap());
		return map;
	}

	public MigrationToSqlConfig getMigrationConfig() {
		return config;
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.MIGRATION_TO_SQL;
	}

	@Override
	public List getConnectionIds() {
		List ids = new ArrayList();
		// A missing MongoDB id gives an empty list rather than a null entry.
		if (config.getMongoConnectionId() != null) {
			ids.add(config.getMongoConnectionId());
		}
		return ids;
	}

	/** The MongoDB connection is checked by the base class, the SQL one among the saved SQL connections. */
	@Override
	public boolean areConnectionsValid() {
		return super.areConnectionsValid() && config.getSqlConnectionId() != null
				&& SqlConnectionStore.getInstance().findConnection(config.getSqlConnectionId()) != null;
	}

	@Override
	public void openEditor() {
		if (isAvailableWithLicense()) {
			eldanex.gui.DocumentTabManager.getInstance().openMigrationToSql(this);
		}
	}

	@Override
	public void run(boolean forceSync) {
		if (!isRunnable()) {
			return;
		}
		TaskRuns.start(this, forceSync, () -> {
			AppImportContext context = new AppImportContext();
			// try-with-resources closes the SQL connection whether the migration returns or
			// throws.
			try (java.sql.Connection jdbc = context.openSql(config.getSqlConnectionId())) {
				// The MongoDB source is passed first and the SQL target second, the reverse of
				// MigrationFromSqlItem.
				return config.run(context.mongoDatabase(config.getMongoConnectionId(), config.getDatabase()), jdbc, () -> false);
			}
		});
	}

	@Override
	public boolean isExecutable() {
		return true;
	}

	@Override
	public String getSummary() {
		return "Migration to SQL\n\n" + config.getSummary();
	}
}
