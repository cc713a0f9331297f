/*
 * Finds MongoDB connections by the saved connection's id. findOpen scans the manager's open
 * connections, and open reuses one of those or else connects anew from the saved connection info.
 */
package t3.sqlnosql.ui;

import java.util.UUID;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/**
 * MongoDB connections of the SQL jobs, by the saved connection's id.
 */
public final class MongoConnections {

	private MongoConnections() {
	}

	/** The open connection with this id, or null. */
	public static Connection findOpen(UUID id) {
		if (id == null) {
			return null;
		}
		for (Connection connection : ConnectionManager.getInstance().getConnections()) {
			if (id.equals(connection.getUuid())) {
				return connection;
			}
		}
		return null;
	}

	/** The open connection with this id, else a new one (blocks: call it off the UI thread). */
	public static Connection open(UUID id) throws ConnectionException {
		Connection open = findOpen(id);
		if (open != null) {
			return open;
		}
		ConnectionInfo info = id == null ? null : ConnectionManager.getInstance().getConnectionInfo(id);
		if (info == null) {
			// A null id, or an id with no saved info, fails with IllegalStateException rather than
			// ConnectionException.
			throw new IllegalStateException("The MongoDB connection " + id + " is not among the saved connections.");
		}
		return ConnectionManager.getInstance().getConnectionFactory().connect(info);
	}
}
