/*
 * Copies collections and views, possibly between servers, as CopyOperation jobs on a two-thread
 * pool, so at most two copies run at once and further ones wait in the queue. A collection copy
 * first refuses to copy onto itself and optionally drops the target. It creates the target with
 * the source's options when absent, then streams documents in unordered batches of 1000. Duplicate
 * _id clashes are resolved by the clash mode, and indexes are copied last when asked. Errors end
 * the operation and are kept on it rather than thrown to the caller.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.ReplaceOptions;

import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ViewDefinition;
import t3.utils.export.ClashMode;
import t3.utils.transfer.mongo.indexes.MainWindow;

/**
 * Copies collections and views between databases and servers (copy/paste, duplicate). Each copy
 * is a {@link CopyOperation} that is started at once on the manager's threads; callers follow it
 * through the operation (and the progress task they hang it on).
 */
public class CopyManager {
	/**
	 * Used both as the cursor's fetch size and as the number of documents per insertMany.
	 */
	private static final int BATCH = 1000;
	/**
	 * MongoDB's duplicate key error code; any other write error stops the copy.
	 */
	private static final int DUPLICATE_KEY = 11000;

	private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> new NamedThread(r, "copy"));

	/**
	 * Copies a collection: the target is created with the source's options when missing (or
	 * dropped first with replaceTarget), then the documents are copied (unless createOnly) and,
	 * with copyIndexes, the source's indexes. A document whose _id is already in the target is
	 * handled by the clash mode; with keepDuplicates false, INSERT_WITH_NEW_ID_ON_CLASH skips a
	 * document equal to the one in the target.
	 *
	 * @param group the progress task (t3.utils.tasks.Task) the copy shows in; may be null
	 */
	public CopyOperation copyCollection(Connection source, String sourceDatabase, String sourceCollection, Object group,
			Connection target, String targetDatabase, String targetCollection, ClashMode clashMode, boolean replaceTarget,
			boolean keepDuplicates, boolean copyIndexes, boolean createOnly) {
		String description = sourceDatabase + "." + sourceCollection + " \u2192 " + targetDatabase + "." + targetCollection;
		CopyOperation operation = new CopyOperation(description, op -> {
			MongoDatabase from = source.getDatabase(sourceDatabase);
			MongoDatabase to = target.getDatabase(targetDatabase);
			// The same database name, collection name and server mean source and target are one
			// collection.
			if (from.getName().equals(to.getName()) && sourceCollection.equals(targetCollection) && source.isSameServer(target)) {
				throw new IllegalArgumentException("Cannot copy " + description + " onto itself.");
			}
			if (replaceTarget) {
				to.getCollection(targetCollection).drop();
			}
			// Checked after the optional drop, so a replaced target is always recreated with the
			// source's options.
			if (!to.listCollectionNames().into(new ArrayList<>()).contains(targetCollection)) {
				createLike(from, sourceCollection, to, targetCollection);
			}
			if (!createOnly) {
				copyDocuments(op, from.getCollection(sourceCollection), to.getCollection(targetCollection), clashMode, keepDuplicates);
			}
			if (copyIndexes && !op.isCancelled()) {
				// The index writer never receives ABORT; it gets INSERT_WITH_NEW_ID_ON_CLASH
				// instead, while the other modes pass through unchanged.
				MainWindow writer = new MainWindow(target, targetDatabase, targetCollection, clashMode == ClashMode.ABORT ? ClashMode.INSERT_WITH_NEW_ID_ON_CLASH : clashMode);
				try {
					writer.prepare();
					writer.createIndexes(from.getCollection(sourceCollection).listIndexes().into(new ArrayList<>()));
				} finally {
					// Closed even when preparing or creating the indexes throws.
					writer.close();
				}
			}
			// Logged only when the work ends without an exception; a cancelled copy logs the count
			// it reached.
			Logger.info("Copied {} document(s): {}", op.getCopied(), description);
		});
		// Returns at once; the work runs later on a pool thread.
		executor.execute(operation);
		return operation;
	}

	/** Creates the view in the target database (same source name and pipeline, new name). */
	public CopyOperation copyView(ViewDefinition view, Object group, Connection target, String targetDatabase, String name) {
		CopyOperation operation = new CopyOperation("view " + view.name + " \u2192 " + targetDatabase + "." + name, op -> {
			// Hands createView a new list holding the view's pipeline stages.
			List<Bson> pipeline = new ArrayList<>(view.pipeline);
			target.getDatabase(targetDatabase).createView(name, view.viewOn, pipeline);
		});
		executor.execute(operation);
		return operation;
	}

	/** Creates the target with the source's collection options (capped, validator, collation ...). */
	private static void createLike(MongoDatabase from, String sourceCollection, MongoDatabase to, String targetCollection) {
		Document info = from.listCollections().filter(Filters.eq("name", sourceCollection)).first();
		Document command = new Document("create", targetCollection);
		// A missing source collection or one without options yields a plain create command.
		if (info != null && info.get("options") instanceof Document) {
			((Document) info.get("options")).forEach((key, value) -> {
				// Skipping "create" keeps the target name just set, and the source's uuid is not
				// carried over.
				if (!"create".equals(key) && !"uuid".equals(key)) {
					command.put(key, value);
				}
			});
		}
		to.runCommand(command);
	}

	private static void copyDocuments(CopyOperation op, MongoCollection<Document> from, MongoCollection<Document> to,
			ClashMode clashMode, boolean keepDuplicates) {
		List<Document> batch = new ArrayList<>(BATCH);
		try (MongoCursor<Document> cursor = from.find().batchSize(BATCH).iterator()) {
			// Cancellation is checked before each document; documents gathered into a batch that
			// was not yet written when the copy is cancelled are never inserted.
			while (cursor.hasNext() && !op.isCancelled()) {
				batch.add(cursor.next());
				// A batch is written when full or when the cursor is exhausted, e.g. 2500
				// documents go as 1000, 1000 and 500.
				if (batch.size() == BATCH || !cursor.hasNext()) {
					insert(op, to, batch, clashMode, keepDuplicates);
					batch.clear();
				}
			}
		}
	}

	/** Inserts a batch; the documents refused as duplicates are handled one by one. */
	private static void insert(CopyOperation op, MongoCollection<Document> to, List<Document> batch, ClashMode clashMode, boolean keepDuplicates) {
		try {
			// Unordered, so one failing document does not keep the rest of the batch from being
			// inserted.
			to.insertMany(batch, new InsertManyOptions().ordered(false));
			op.addCopied(batch.size());
		} catch (MongoBulkWriteException e) {
			// Counting starts from the whole batch: each error takes one off, and a clash that
			// still writes puts it back. For example, 1000 documents with 3 duplicates, 2 of them
			// rewritten, count 999.
			int inserted = batch.size();
			for (BulkWriteError error : e.getWriteErrors()) {
				inserted--;
				if (error.getCode() != DUPLICATE_KEY) {
					// Any error other than a duplicate key rethrows the bulk exception, ending the
					// copy with it as the operation's error.
					throw e;
				}
				if (onClash(to, batch.get(error.getIndex()), clashMode, keepDuplicates)) {
					inserted++;
				}
			}
			op.addCopied(inserted);
		}
	}

	/** True when the clashing document was written. */
	private static boolean onClash(MongoCollection<Document> to, Document document, ClashMode clashMode, boolean keepDuplicates) {
		Object id = document.get("_id");
		switch (clashMode) {
		case OVERWRITE_EXISTING:
			// The upsert replaces the target document that has this _id, and inserts the document
			// if none has it any more.
			to.replaceOne(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true));
			return true;
		case INSERT_WITH_NEW_ID_ON_CLASH:
			// Document equality compares every field; since the _id is already the same, this asks
			// whether the rest matches too.
			if (!keepDuplicates && document.equals(to.find(Filters.eq("_id", id)).first())) {
				return false;
			}
			Document copy = new Document(document);
			// The copy gets a fresh ObjectId, so it is inserted alongside the clashing document
			// instead of replacing it.
			copy.put("_id", new ObjectId());
			to.insertOne(copy);
			return true;
		default:
			// ABORT, and any mode not handled above, ends the copy with this error.
			throw new IllegalStateException("A document with _id " + id + " is already in " + to.getNamespace() + "; the copy stopped.");
		}
	}
}
