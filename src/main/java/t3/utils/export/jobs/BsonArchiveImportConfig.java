/*
 * Reads a BSON archive with BsonArchive.read and streams each document into a MongoDB collection
 * through one batching Inserter per target namespace, created when that namespace gets its first
 * document. The metadata section comes first in the stream, so its texts are stored by source
 * namespace and applied when a collection gets its first document. Inserters are flushed in a
 * finally block, and the counts gathered there become the result lines.
 */
package t3.utils.export.jobs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bson.RawBsonDocument;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.utils.export.units.ImportContext;

/**
 * Import of a BSON archive (mongodump --archive, or the archive export): each collection in it
 * goes to the target connection, into the target database when one is given, else into the
 * database it was dumped from.
 */
public class BsonArchiveImportConfig extends FileImportConfig {

	public BsonArchiveImportConfig() {
		// Collection names come from the archive, so the target's own collection is cleared.
		target.collection = null;
	}

	public BsonArchiveImportConfig(String file, MongoTarget target) {
		setPath(file);
		this.target = target;
		target.collection = null;
	}

	@Override
	protected boolean needsCollection() {
		return false;
	}

	@Override
	protected String fileKind() {
		return "BSON archive";
	}

	@Override
	public String validate() {
		if (isBlank(path)) {
			return "Choose the " + fileKind() + ".";
		}
		// The target database may be left blank; the archive's own database names are used then.
		return target.connectionId == null ? "Choose the target connection." : null;
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		check();
		// Keyed by target namespace in first-seen order, so the result lines follow the order in
		// which collections appear in the archive.
		Map<String, Long> counts = new LinkedHashMap<>();
		Map<String, MongoTarget.Inserter<RawBsonDocument>> inserters = new HashMap<>();
		Set<String> prepared = new HashSet<>();
		Map<String, String> metadata = new HashMap<>();
		try (InputStream in = new BufferedInputStream(Files.newInputStream(Path.of(path)))) {
			BsonArchive.read(in, new BsonArchive.Visitor() {
				public void metadata(String database, String collection, String meta) {
					metadata.put(database + "." + collection, meta);
				}

				public void document(String database, String collection, RawBsonDocument document) throws IOException {
					// Cancelling throws out of the reader, which stops the whole import; the
					// finally block still flushes what was already added.
					if (cancelled(cancelled)) {
						throw new IOException("Cancelled");
					}
					// With a target database every collection goes there: when test is the target,
					// shop.orders and crm.orders both land in test.orders and share one inserter.
					String db = isBlank(target.database) ? database : target.database;
					String ns = db + "." + collection;
					MongoTarget.Inserter<RawBsonDocument> inserter = inserters.get(ns);
					if (inserter == null) {
						MongoDatabase mongo = context.mongoDatabase(target.connectionId, db);
						MongoCollection<RawBsonDocument> c = mongo.getCollection(collection, RawBsonDocument.class);
						if (target.drop && prepared.add(ns)) {
							c.drop();
						}
						// Metadata is looked up under the archive's own names, not the target
						// namespace, because that is how the metadata callback stored it.
						Metadata.apply(mongo, collection, metadata.get(database + "." + collection));
						inserter = new MongoTarget.Inserter<>(c);
						inserters.put(ns, inserter);
						counts.put(ns, 0L);
					}
					inserter.add(document);
				}
			});
		} finally {
			// Runs also after a failure or a cancel, so added documents are sent; a collection
			// that has metadata but no documents is never created here or listed.
			for (Map.Entry<String, MongoTarget.Inserter<RawBsonDocument>> e : inserters.entrySet()) {
				e.getValue().flush();
				counts.put(e.getKey(), e.getValue().getCount());
			}
		}
		List<String> lines = new ArrayList<>();
		counts.forEach((ns, n) -> lines.add(path + " -> " + ns + ": " + n + " documents imported"));
		// An archive whose collections hold no documents still yields one line.
		if (lines.isEmpty()) {
			lines.add(path + ": the archive holds no documents");
		}
		return lines;
	}

	@Override
	public BsonArchiveImportConfig copy() {
		return fromMap(toMap());
	}

	public static BsonArchiveImportConfig fromMap(Map map) {
		return new BsonArchiveImportConfig().read(map);
	}

	@Override
	public String getSummary() {
		return "BSON archive import\n" + super.getSummary();
	}
}
