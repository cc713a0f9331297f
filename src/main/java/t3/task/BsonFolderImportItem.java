/*
 * An import task that stores a folder path and the id of the target connection alongside its
 * ConfigTask configuration, writing both to the task map and reading them back. The two-argument
 * constructor builds an unnamed item with no configuration that carries a folder and a connection
 * into a new import. getParent wraps the connection id in a Target, which looks the connection up
 * among the connection manager's connections each time it is asked.
 */
package t3.task;

import java.util.Map;
import java.util.UUID;

import t3.task.ui.ItemType;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * A saved BSON folder import task: the tab's configuration and the folder read. Created with a
 * folder path and a connection id, it starts a new import from that folder into that connection.
 */
public class BsonFolderImportItem extends ConfigTask {

	private String folderPath;
	private UUID connectionId;

	public BsonFolderImportItem(String name, TaskConfig config, String folderPath) {
		super(name, config);
		this.folderPath = folderPath;
	}

	/** A new import of the folder (may be empty: chosen in the tab) into the connection (may be null). */
	public BsonFolderImportItem(String folderPath, UUID connectionId) {
		// With no configuration, ConfigTask reports the item as not executable and its run does
		// nothing.
		super("", null);
		this.folderPath = folderPath;
		this.connectionId = connectionId;
	}

	protected BsonFolderImportItem(Map map) {
		super(map);
		this.folderPath = (String) map.get("folderPath");
		// Cast straight from the map, so the stored value must already be a UUID or null.
		this.connectionId = (UUID) map.get("connectionId");
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("folderPath", folderPath);
		map.put("connectionId", connectionId);
		return map;
	}

	public TaskConfig getImportConfig() {
		return config();
	}

	public String getFolderPath() {
		return folderPath;
	}

	public String getFolder() {
		return getFolderPath();
	}

	/** Where the import goes: the open connection with the item's connection id (or none). */
	public Target getParent() {
		// Returns a new Target on each call; the lookup happens later, in getConnection.
		return new Target(connectionId);
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.BSON_FOLDER_IMPORT;
	}

	@Override
	public boolean isImportTask() {
		return true;
	}

	/** The connection an import goes into. */
	public static final class Target {
		private final UUID connectionId;

		Target(UUID connectionId) {
			this.connectionId = connectionId;
		}

		public UUID getConnectionId() {
			return connectionId;
		}

		/** The open connection with the id, or null. */
		public Connection getConnection() {
			// A null id means no target. Otherwise a linear scan by id returns null when no
			// connection with that id is among the manager's connections.
			if (connectionId == null) {
				return null;
			}
			for (Connection connection : ConnectionManager.getInstance().getConnections()) {
				if (connectionId.equals(connection.getId())) {
					return connection;
				}
			}
			return null;
		}
	}
}
