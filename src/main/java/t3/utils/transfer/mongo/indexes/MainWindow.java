package t3.utils.transfer.mongo.indexes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

import t3.utils.connman.Connection;
import t3.utils.export.ClashMode;

/**
 * Writes index specifications (listIndexes entries of another collection) into a target
 * collection with createIndexes. An index whose name is already on the target is left alone,
 * except under {@link ClashMode#OVERWRITE_EXISTING}, where it is dropped and created again. The
 * _id index is never written (every collection has it).
 */
public class MainWindow {
	private static final Set<String> NOT_COPIED = Set.of("v", "ns");

	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final ClashMode clashMode;
	private final IndexValidator validator;
	private MongoDatabase database;
	private boolean closed;

	public MainWindow(Connection connection, String databaseName, String collectionName, ClashMode clashMode) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.clashMode = clashMode;
		this.validator = new IndexValidator(clashMode);
	}

	public IndexValidator getIndexValidator() {
		return validator;
	}

	/** Checks the connection and takes the target database; the collection is created if missing. */
	public void prepare() {
		if (connection == null || connection.isClosed()) {
			throw new IllegalStateException("Target connection was closed.");
		}
		database = connection.getDatabase(databaseName);
		if (!database.listCollectionNames().into(new ArrayList<>()).contains(collectionName)) {
			database.createCollection(collectionName);
		}
	}

	/** Creates the indexes; returns the names created. */
	public List<String> createIndexes(List<Document> indexes) {
		if (closed) {
			throw new IllegalStateException("The index writer is closed.");
		}
		if (database == null) {
			prepare();
		}
		List<String> existing = new ArrayList<>();
		database.getCollection(collectionName).listIndexes().forEach(index -> existing.add(index.getString("name")));
		List<Document> specs = new ArrayList<>();
		List<String> created = new ArrayList<>();
		for (Document index : indexes) {
			String name = index.getString("name");
			if ("_id_".equals(name)) {
				continue;
			}
			if (existing.contains(name)) {
				if (clashMode == ClashMode.ABORT) {
					throw new IllegalStateException("The target collection already has an index named '" + name + "'.");
				}
				if (clashMode != ClashMode.OVERWRITE_EXISTING) {
					continue;
				}
				database.getCollection(collectionName).dropIndex(name);
			}
			Document spec = new Document();
			index.forEach((key, value) -> {
				if (!NOT_COPIED.contains(key)) {
					spec.put(key, value);
				}
			});
			specs.add(spec);
			created.add(name);
		}
		if (!specs.isEmpty()) {
			database.runCommand(new Document("createIndexes", collectionName).append("indexes", specs));
			Logger.info("Created indexes {} on {}.{}", created, databaseName, collectionName);
		}
		return created;
	}

	/** Ends the writer; it writes nothing afterwards. */
	public void close() {
		closed = true;
		database = null;
	}
}
