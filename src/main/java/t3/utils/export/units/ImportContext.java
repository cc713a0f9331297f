/*
 * Gives an import job its two ends, a JDBC connection and a MongoDB database, each looked up by
 * connection id.
 */
package t3.utils.export.units;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import com.mongodb.client.MongoDatabase;


/**
 * Where an import job finds its connections: JDBC connections and MongoDB databases by connection id.
 */
public interface ImportContext {

	/** A new JDBC connection (the job closes it). */
	Connection openSql(UUID sqlConnectionId) throws SQLException;

	MongoDatabase mongoDatabase(UUID connectionId, String database);
}
