/*
 * Writes the documents of each source that match one shared JSON filter to files in the chosen
 * format. run checks validate and parses the filter once. It then either streams every source into
 * one BSON archive through BsonArchive.Source callbacks, or writes one file per source through
 * writeJson, writeCsv or writeBson; the dump format also gets a metadata.json file. The cancel
 * supplier is polled between sources and between documents, and each finished source adds a report
 * line with its document count. toMap and fromMap round-trip the sources, filter and target, and
 * copy relies on that.
 */
package t3.utils.export.jobs;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import t3.utils.export.ExportFormat;
import t3.utils.export.ExportTarget;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.source.ExportSourceType;
import t3.utils.export.units.ImportContext;
import t3.utils.files.path.PathUtils;

/**
 * Export of collections (or views), with an optional filter, to files: JSON (one document a line,
 * or indented), CSV (a header row of the fields), a BSON dump folder (name.bson and
 * name.metadata.json a collection) or one BSON archive. Files go to the target folder, in a
 * folder per database when the collections come from several databases.
 */
public class ExportConfig extends JobConfig {

	private final List<ExportSource> sources = new ArrayList<>();
	private String filter = "";
	private ExportTarget target = new ExportTarget(ExportFormat.JSON_RELAXED, "");

	public ExportConfig() {
	}

	public ExportConfig(List<? extends ExportSource> sources, ExportTarget target, String filter) {
		this.sources.addAll(sources);
		this.target = target;
		this.filter = filter == null ? "" : filter;
	}

	/** A configuration from the export wizard's source (a source or a list of them) and target. */
	public static ExportConfig of(Object source, Object target) {
		List<ExportSource> list = new ArrayList<>();
		if (source instanceof ExportSource) {
			list.add((ExportSource) source);
		} else if (source instanceof List) {
			for (Object o : (List<?>) source) {
				list.add((ExportSource) o);
			}
		}
		return new ExportConfig(list, (ExportTarget) target, "");
	}

	public List<ExportSource> getSources() {
		return sources;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter;
	}

	public ExportTarget getTarget() {
		return target;
	}

	public void setTarget(ExportTarget target) {
		this.target = target;
	}

	@Override
	public String validate() {
		if (sources.isEmpty()) {
			return "Add the collections to export.";
		}
		if (isBlank(target.getPath())) {
			return target.getFormat() == ExportFormat.BSON_ARCHIVE ? "Choose the archive file." : "Choose the target folder.";
		}
		try {
			// Parsing here only checks the text; run parses it again for the query. A blank filter
			// gives an empty document, which matches everything.
			MongoTarget.filter(filter);
		} catch (RuntimeException e) {
			return "The filter is not valid JSON: " + e.getMessage();
		}
		return null;
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		// run repeats the checks, so a saved task started outside the tab fails with the same
		// message before anything is written.
		String problem = validate();
		if (problem != null) {
			throw new IllegalStateException(problem);
		}
		Document query = MongoTarget.filter(filter);
		List<String> lines = new ArrayList<>();
		if (target.getFormat() == ExportFormat.BSON_ARCHIVE) {
			// The path is the archive file itself; every source is written into it, each part
			// named by its own database and collection.
			Path file = PathUtils.prepare(Path.of(target.getPath()));
			List<BsonArchive.Source> parts = new ArrayList<>();
			for (ExportSource source : sources) {
				MongoDatabase db = context.mongoDatabase(source.getConnectionId(), source.getDatabaseName());
				// The archive writer pulls data through these callbacks; db and source are
				// captured for each loop pass, so each part reads its own collection.
				parts.add(new BsonArchive.Source() {
					public String database() {
						return source.getDatabaseName();
					}

					public String collection() {
						return source.getCollectionName();
					}

					public String metadata() {
						return Metadata.of(db, source.getCollectionName());
					}

					public void writeDocuments(BsonArchive.DocumentSink sink) throws IOException {
						long n = 0;
						try (MongoCursor<RawBsonDocument> cursor = raw(db, source).find(query).iterator()) {
							// n only counts documents handed to the sink, so a cancelled part
							// reports fewer documents.
							while (cursor.hasNext() && !cancelled(cancelled)) {
								sink.accept(cursor.next());
								n++;
							}
						}
						// This line is added when writeDocuments is called, so these lines come
						// before the "Archive written" line, which is added only after
						// BsonArchive.write returns.
						lines.add(source + ": " + n + " documents exported");
					}
				});
			}
			try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
				BsonArchive.write(out, parts);
			}
			lines.add("Archive written to " + file);
			return lines;
		}
		// Example: sources db1.a and db2.b name two databases, so the files go to
		// target/db1/a.json and target/db2/b.json; sources all in db1 go straight into target.
		boolean severalDatabases = sources.stream().map(ExportSource::getDatabaseName).distinct().count() > 1;
		for (ExportSource source : sources) {
			// Checked before each source, so a cancel stops before the next file is opened;
			// sources not reached get no report line.
			if (cancelled(cancelled)) {
				lines.add("Cancelled.");
				break;
			}
			Path folder = Path.of(target.getPath());
			if (severalDatabases) {
				folder = folder.resolve(PathUtils.safeName(source.getDatabaseName()));
			}
			String name = PathUtils.safeName(source.getCollectionName());
			Path file = PathUtils.prepare(folder.resolve(name + target.getFormat().getExtension()));
			MongoDatabase db = context.mongoDatabase(source.getConnectionId(), source.getDatabaseName());
			long n;
			switch (target.getFormat()) {
			case CSV:
				n = writeCsv(db.getCollection(source.getCollectionName()), query, file, cancelled);
				break;
			case MONGODUMP:
				n = writeBson(raw(db, source), query, file, cancelled);
				// The metadata file goes in the same folder as name.bson and uses the same safe
				// name, the layout of a mongodump folder.
				Files.writeString(folder.resolve(name + ".metadata.json"), Metadata.of(db, source.getCollectionName()));
				break;
			default:
				// Both JSON formats end up here; the format's own JsonWriterSettings decide the
				// JSON style.
				n = writeJson(db.getCollection(source.getCollectionName()), query, file, target.getFormat().jsonSettings(), cancelled);
			}
			lines.add(source + ": " + n + " documents exported to " + file);
		}
		return lines;
	}

	/**
	 * Reads documents as raw BSON bytes, so the BSON outputs pass them on without decoding them
	 * first.
	 */
	private static MongoCollection<RawBsonDocument> raw(MongoDatabase db, ExportSource source) {
		return db.getCollection(source.getCollectionName(), RawBsonDocument.class);
	}

	private static long writeJson(MongoCollection<Document> c, Document query, Path file, JsonWriterSettings settings,
			BooleanSupplier cancelled) throws IOException {
		long n = 0;
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
				MongoCursor<Document> cursor = c.find(query).iterator()) {
			// A newline follows each document; with indented settings a document spans several
			// lines but still ends with one newline.
			while (cursor.hasNext() && !cancelled(cancelled)) {
				out.write(cursor.next().toJson(settings));
				out.write('\n');
				n++;
			}
		}
		return n;
	}

	private static long writeCsv(MongoCollection<Document> c, Document query, Path file, BooleanSupplier cancelled)
			throws IOException {
		// Two passes run over the query. The first gathers every field path seen in any document,
		// in first-seen order, so the header also covers fields that only some documents have. The
		// second writes one row per document in that column order.
		List<String> fields = new ArrayList<>();
		for (Document d : c.find(query)) {
			Csv.collectFields(d, "", fields);
		}
		long n = 0;
		try (Writer out = new BufferedWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8));
				MongoCursor<Document> cursor = c.find(query).iterator()) {
			// The header row is the field list itself and is always comma-separated.
			Csv.writeRecord(out, fields, ',');
			while (cursor.hasNext() && !cancelled(cancelled)) {
				Document d = cursor.next();
				List<String> values = new ArrayList<>();
				for (String field : fields) {
					// FieldPaths.get follows dotted names into embedded documents and gives null
					// when a part is missing or is not a document.
					values.add(Csv.text(FieldPaths.get(d, field)));
				}
				Csv.writeRecord(out, values, ',');
				n++;
			}
		}
		return n;
	}

	private static long writeBson(MongoCollection<RawBsonDocument> c, Document query, Path file, BooleanSupplier cancelled)
			throws IOException {
		long n = 0;
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file));
				MongoCursor<RawBsonDocument> cursor = c.find(query).iterator()) {
			while (cursor.hasNext() && !cancelled(cancelled)) {
				// Documents are written back to back with no separator; each raw BSON document
				// begins with its own length, which marks where it ends.
				BsonStreams.write(out, cursor.next());
				n++;
			}
		}
		return n;
	}

	@Override
	public ExportConfig copy() {
		return fromMap(toMap());
	}

	@Override
	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		List<Map> list = new ArrayList<>();
		for (ExportSource source : sources) {
			list.add(source.toMap());
		}
		map.put("sources", list);
		map.put("filter", filter);
		map.put("target", target.toMap());
		return map;
	}

	public static ExportConfig fromMap(Map map) {
		ExportConfig config = new ExportConfig();
		// Each saved source map needs a "type" naming an ExportSourceType constant;
		// ExportSourceFactory builds the view or collection from the rest of the map.
		for (Object o : (List<?>) map.getOrDefault("sources", new ArrayList<>())) {
			Map m = (Map) o;
			config.sources.add(ExportSourceFactory.create(ExportSourceType.valueOf((String) m.get("type")), m));
		}
		config.filter = text(map, "filter");
		// A missing target entry keeps the default relaxed-JSON target with an empty path, which
		// validate then reports.
		if (map.get("target") instanceof Map) {
			config.target = ExportTarget.fromMap((Map) map.get("target"));
		}
		return config;
	}

	@Override
	public String getSummary() {
		StringBuilder text = new StringBuilder("Export (" + target.getFormat().getLabel() + ")\n");
		for (ExportSource source : sources) {
			text.append(source).append(" @ ").append(connectionName(source.getConnectionId())).append('\n');
		}
		if (!filter.isBlank()) {
			text.append("Filter: ").append(filter).append('\n');
		}
		return text.append("To: ").append(target.getPath()).toString();
	}

	@Override
	public List<UUID> getConnectionIds() {
		// The LinkedHashSet drops repeated connections while keeping first-seen order; sources
		// without a connection are skipped.
		LinkedHashSet<UUID> ids = new LinkedHashSet<>();
		for (ExportSource source : sources) {
			if (source.getConnectionId() != null) {
				ids.add(source.getConnectionId());
			}
		}
		return new ArrayList<>(ids);
	}
}
