/*
 * A SamplingSchemaScanner for the index editor whose load passes the connection, database,
 * collection, sample size and listener unchanged to scan.
 */
package t3.utils.loaders.index;

import t3.utils.analysis.sampling.SamplingSchemaScanner;
import t3.utils.connman.Connection;
import t3.utils.schema.SchemaScanListener;

/** Samples a collection for the index editor's field list (a {@link SamplingSchemaScanner}). */
public class IndexDataLoader extends SamplingSchemaScanner {

	public void load(Connection connection, String database, String collection, int sampleSize, SchemaScanListener listener) {
		scan(connection, database, collection, sampleSize, listener);
	}
}
