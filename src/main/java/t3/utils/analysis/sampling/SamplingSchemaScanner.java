/*
 * Scans run on a background thread. scan opens the collection, sample fetches documents and merges
 * each converted document into one RootDocument, and merge adds missing fields recursively. The
 * listener is called once at the end, with whatever was merged and whether the sample covered the
 * whole collection. Runtime exceptions are logged, not thrown.
 */
package t3.utils.analysis.sampling;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import t3.utils.BackgroundThread;
import t3.utils.connman.Connection;
import t3.utils.document.AccessEditingSupport;
import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;
import t3.utils.json.DocumentConverter;
import t3.utils.schema.SchemaScanListener;
import t3.utils.schema.SchemaScanner;

/**
 * Builds a collection's schema from a random sample of its documents ($sample, or the first
 * documents where the server refuses it): the union of their field names, sub-documents merged.
 * A failed scan reports an empty schema.
 */
public class SamplingSchemaScanner implements SchemaScanner {

	@Override
	public void scan(Connection connection, String database, String collection, int sampleSize, SchemaScanListener listener) {
		new BackgroundThread(() -> {
			RootDocument schema = new RootDocument();
			// Stays false when there is no connection or the scan fails, so the listener gets an
			// empty or partial schema marked incomplete.
			boolean complete = false;
			try {
				if (connection != null) {
					// Sample sizes of zero or below are raised to 1.
					complete = sample(connection.getDatabase(database).getCollection(collection), Math.max(1, sampleSize), schema);
				}
			} catch (RuntimeException e) {
				Logger.warn(e, "Schema scan of {}.{} failed", database, collection);
			}
			listener.schemaScanDone(schema, complete);
		}, "Schema scan " + database + "." + collection).start();
	}

	/** Merges the sampled documents into schema; true if the whole collection was read. */
	static boolean sample(MongoCollection<Document> coll, int size, RootDocument schema) {
		List<Document> docs = new ArrayList<>();
		try {
			coll.aggregate(List.of(new Document("$sample", new Document("size", size)))).into(docs);
		} catch (RuntimeException e) {
			// The fallback starts from an empty list, so no document from a partly read aggregate
			// is counted twice.
			docs.clear();
			coll.find().limit(size).into(docs);
		}
		for (Document d : docs) {
			merge(schema, DocumentConverter.toRootDocument(d));
		}
		// If size 100 returns 40 documents, the collection holds fewer than 100, so the read is
		// complete without a count. If it returns 100, countDocuments must be 100 or less for the
		// read to be complete.
		return docs.size() < size || coll.countDocuments() <= docs.size();
	}

	/** Adds the fields of source that target lacks; fields with children on both sides merge. */
	static void merge(AccessEditingSupport target, DocumentField source) {
		// Loops over a copy of source's children, so adding to target cannot change the list being
		// walked.
		for (Object o : new ArrayList<>(source.getChildren())) {
			DocumentField field = (DocumentField) o;
			DocumentField known = target.getChild(field.getName());
			if (known == null) {
				// The field is copied, so the schema does not share it with the sampled document's
				// tree.
				target.addChild(field.copy());
			} else if (known instanceof AccessEditingSupport && field.isComposite()) {
				merge((AccessEditingSupport) known, field);
			}
		}
	}
}
