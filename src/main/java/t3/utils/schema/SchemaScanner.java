package t3.utils.schema;

import t3.utils.connman.Connection;

/** Finds the fields of a collection's documents off the UI thread. */
public interface SchemaScanner {

	/** Reads up to sampleSize documents and reports their fields to the listener. */
	void scan(Connection connection, String database, String collection, int sampleSize, SchemaScanListener listener);
}
