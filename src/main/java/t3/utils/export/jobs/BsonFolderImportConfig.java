/*
 * Imports a dump folder file by file: bsonFiles lists the .bson files in name order, and each is
 * read with BsonStreams and batched through an Inserter into the collection of the same name in
 * the target database. A failing file adds a failure line and the loop goes on with the next; only
 * a missing folder, or a folder without .bson files, stops the whole run.
 */
package t3.utils.export.jobs;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.RawBsonDocument;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.utils.export.units.ImportContext;

/**
 * Import of a BSON dump folder (as mongodump or the BSON export writes it): each name.bson file
 * becomes the collection "name" of the target database, with the options and indexes of its
 * name.metadata.json when there is one.
 */
public class BsonFolderImportConfig extends FileImportConfig {

	public BsonFolderImportConfig() {
		// Collection names come from the file names, so the target's collection is cleared.
		target.collection = null;
	}

	public BsonFolderImportConfig(String folder, MongoTarget target) {
		setPath(folder);
		this.target = target;
		target.collection = null;
	}

	@Override
	protected boolean needsCollection() {
		return false;
	}

	@Override
	protected String fileKind() {
		return "BSON dump folder";
	}

	/** The .bson files of the folder, by name. */
	public static List<Path> bsonFiles(Path folder) throws java.io.IOException {
		try (Stream<Path> files = Files.list(folder)) {
			// Only regular files ending in .bson are taken, so orders.metadata.json is left out,
			// and sorting makes the import order the same on every run.
			return files.filter(p -> p.getFileName().toString().endsWith(".bson") && Files.isRegularFile(p)).sorted()
					.collect(Collectors.toList());
		}
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		check();
		Path folder = Path.of(path);
		if (!Files.isDirectory(folder)) {
			throw new JobException(0, path + " is not a folder");
		}
		List<Path> files = bsonFiles(folder);
		if (files.isEmpty()) {
			throw new JobException(0, path + " holds no .bson files");
		}
		MongoDatabase db = target.database(context);
		List<String> lines = new ArrayList<>();
		for (Path file : files) {
			// After a cancel the files not yet reached are skipped, and a "Cancelled." line ends
			// the result.
			if (cancelled(cancelled)) {
				lines.add("Cancelled.");
				break;
			}
			String name = file.getFileName().toString();
			// Strips the extension: orders.bson becomes the collection orders.
			String collection = name.substring(0, name.length() - ".bson".length());
			try {
				MongoCollection<RawBsonDocument> c = db.getCollection(collection, RawBsonDocument.class);
				// Dropping comes before the metadata is applied, so options and indexes are set up
				// on the new, empty collection.
				if (target.drop) {
					c.drop();
				}
				Path meta = folder.resolve(collection + ".metadata.json");
				if (Files.isRegularFile(meta)) {
					Metadata.apply(db, collection, Files.readString(meta));
				}
				long n;
				try (InputStream in = new BufferedInputStream(Files.newInputStream(file));
						MongoTarget.Inserter<RawBsonDocument> inserter = new MongoTarget.Inserter<>(c)) {
					RawBsonDocument d;
					// Cancelling stops reading in the middle of a file; the documents already
					// added are still flushed and reported as imported.
					while (!cancelled(cancelled) && (d = BsonStreams.read(in)) != null) {
						// A terminator belongs to the archive layout, so meeting one means the
						// file is not a plain .bson dump; the exception becomes this file's
						// failure line.
						if (d == BsonStreams.TERMINATOR) {
							throw new JobException(0, "not a .bson file of documents");
						}
						inserter.add(d);
					}
					inserter.flush();
					n = inserter.getCount();
				}
				lines.add(name + " -> " + db.getName() + "." + collection + ": " + n + " documents imported");
			} catch (Exception e) {
				lines.add(name + " -> " + db.getName() + "." + collection + ": failed: " + e.getMessage());
			}
		}
		return lines;
	}

	@Override
	public BsonFolderImportConfig copy() {
		return fromMap(toMap());
	}

	public static BsonFolderImportConfig fromMap(Map map) {
		return new BsonFolderImportConfig().read(map);
	}

	@Override
	public String getSummary() {
		return "BSON folder import\n" + super.getSummary();
	}
}
