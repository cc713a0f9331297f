/*
 * Imports a JSON file by pulling documents from JsonDocumentReader over a UTF-8 reader and feeding
 * them to MongoTarget.Inserter, which inserts them in batches. run validates first, then opens the
 * target collection, dropping it when asked. It reports one line with the count. A document that
 * fails to parse stops the run, but only after the documents before it have been inserted.
 */
package t3.utils.export.jobs;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import t3.utils.export.units.ImportContext;

/** Import of a JSON file (an array of documents, or one document a line) into a collection. */
public class JsonImportConfig extends FileImportConfig {

	public JsonImportConfig() {
	}

	public JsonImportConfig(String path, MongoTarget target) {
		setPath(path);
		this.target = target;
	}

	@Override
	protected String fileKind() {
		return "JSON file";
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		check();
		MongoCollection<Document> c = target.open(context);
		List<String> lines = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
				JsonDocumentReader reader = new JsonDocumentReader(in);
				MongoTarget.Inserter<Document> inserter = new MongoTarget.Inserter<>(c)) {
			Document d;
			try {
				// Cancellation is checked before each document; documents already added are still
				// flushed and counted.
				while (!cancelled(cancelled) && (d = reader.next()) != null) {
					inserter.add(d);
				}
			} catch (JobException e) {
				// Flushing before the rethrow makes getCount include every document read before
				// the bad one. The reader's message already carries its line, so 0 keeps it from
				// being prefixed twice.
				inserter.flush();
				throw new JobException(0, path + ": " + e.getMessage() + " (" + inserter.getCount() + " documents imported before)");
			}
			inserter.flush();
			lines.add(path + " -> " + target.describe() + ": " + inserter.getCount() + " documents imported");
		}
		return lines;
	}

	@Override
	public JsonImportConfig copy() {
		return fromMap(toMap());
	}

	public static JsonImportConfig fromMap(Map map) {
		return new JsonImportConfig().read(map);
	}

	@Override
	public String getSummary() {
		return "JSON import\n" + super.getSummary();
	}
}
