/*
 * A task holding a MigrationFromSqlConfig under the migrationConfig key. getConnectionIds reports
 * only the MongoDB connection id, so the base check covers just that one. areConnectionsValid also
 * requires the SQL connection id to be set and found among the saved SQL connections. A run opens
 * the JDBC connection through an AppImportContext, resolves the target MongoDB database and passes
 * both to the config. The JDBC connection is closed when the config returns or throws.
 */
package t3.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.task.ui.ItemType;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.export.units.AppImportContext;
import t3.utils.sqlexport.MigrationFromSqlConfig;

/** A saved migration of SQL tables to MongoDB collections. */
public class MigrationFromSqlItem extends Task {

	private final MigrationFromSqlConfig config;

	public MigrationFromSqlItem(String name, MigrationFromSqlConfig config) {
		super(name);
		this.config = config;
	}

	protected MigrationFromSqlItem(Map map) {
		super(map);
		this.config = MigrationFromSqlConfig.fromMap((Map) map.get("migrationConfig"));
	}

	public static MigrationFromSqlItem fromMap(Map map) {
		return new MigrationFromSqlItem(map);
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("migrationConfig", config.toMap());
		return map;
	}

	public MigrationFromSqlConfig getMigrationConfig() {
		return config;
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.MIGRATION_FROM_SQL;
	}

	@Override
	public List getConnectionIds() {
		List ids = new ArrayList();
		// A missing MongoDB id leaves the list empty rather than holding null.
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
			eldanex.gui.DocumentTabManager.getInstance().openMigrationFromSql(this);
		}
	}

	@Override
	public void run(boolean forceSync) {
		if (!isRunnable()) {
			return;
		}
		TaskRuns.start(this, forceSync, () -> {
			AppImportContext context = new AppImportContext();
			// try-with-resources closes the SQL connection however the migration ends.
			try (java.sql.Connection jdbc = context.openSql(config.getSqlConnectionId())) {
				// The SQL source is passed first and the MongoDB target second; MigrationToSqlItem
				// passes them in the opposite order.
				return config.run(jdbc, context.mongoDatabase(config.getMongoConnectionId(), config.getDatabase()), () -> false);
			}
		});
	}

	@Override
	public boolean isExecutable() {
		return true;
	}

	@Override
	public String getSummary() {
		return "Migration from SQL\n\n" + config.getSummary();
	}
}
