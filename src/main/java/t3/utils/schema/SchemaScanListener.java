package t3.utils.schema;

import t3.utils.document.RootDocument;

/** Receives the result of a {@link SchemaScanner}, on the scanning thread. */
public interface SchemaScanListener {

	/**
	 * @param schema one field per field name seen, sub-documents as nested fields
	 * @param cacheIsComplete true when every document of the collection was read
	 */
	void schemaScanDone(RootDocument schema, boolean cacheIsComplete);
}
