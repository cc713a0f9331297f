/*
 * Resolves the ids of an import job into live connections. A SQL connection id is looked up among
 * the saved SQL connections, and a new JDBC connection is opened from it. A MongoDB connection id
 * is opened through MongoConnections and narrowed to the named database.
 */
package t3.utils.export.units;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import com.mongodb.client.MongoDatabase;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.ui.MongoConnections;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.SqlConnectionStore;

/**
 * The program's connections for import jobs: SQL connections from the saved SQL connections,
 * MongoDB databases from the connection manager.
 */
public class AppImportContext implements ImportContext {

	@Override
	public Connection openSql(UUID sqlConnectionId) throws SQLException {
		// A null id is treated like an unknown one and reported as a SQLException.
		SqlConnection found = sqlConnectionId == null ? null : SqlConnectionStore.getInstance().find(sqlConnectionId);
		if (found == null) {
			throw new SQLException("The SQL connection " + sqlConnectionId + " is not among the saved SQL connections.");
		}
		return found.openJdbc();
	}

	@Override
	public MongoDatabase mongoDatabase(UUID connectionId, String database) {
		try {
			return MongoConnections.open(connectionId).getDatabase(database);
		} catch (ConnectionException e) {
			// The ConnectionException is rethrown unchecked because the interface method declares
			// no checked exception; the original is kept as the cause.
			throw new IllegalStateException("Could not connect to MongoDB: " + e.getMessage(), e);
		}
	}
}
