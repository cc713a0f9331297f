/*
 * Copies documents from a source collection, filtered by a JSON query, into a target collection;
 * both are given as MongoTarget and may be on different connections. run calls validate again and
 * throws its first problem, so a config never runs half-checked. Documents stay RawBsonDocument
 * from the cursor to the Inserter. The config round-trips through a map of source, filter and
 * target, which copy uses.
 */
package t3.utils.export.jobs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import t3.utils.export.units.ImportContext;

/** Import of the documents of another collection (any connection; with an optional filter) into a collection. */
public class CollectionImportConfig extends JobConfig {

	private MongoTarget source = new MongoTarget();
	/**
	 * Never null: the constructor and setFilter store null as the empty string.
	 */
	private String filter = "";
	private MongoTarget target = new MongoTarget();

	public CollectionImportConfig() {
	}

	public CollectionImportConfig(MongoTarget source, String filter, MongoTarget target) {
		this.source = source;
		this.filter = filter == null ? "" : filter;
		this.target = target;
	}

	public MongoTarget getSource() {
		return source;
	}

	public MongoTarget getTarget() {
		return target;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter;
	}

	@Override
	public String validate() {
		// Checks run in order and stop at the first problem, so a source error hides any target
		// error.
		String problem = source.validate("source");
		if (problem == null && isBlank(source.collection)) {
			problem = "Enter the source collection.";
		}
		if (problem == null) {
			problem = target.validate("target");
		}
		if (problem == null && isBlank(target.collection)) {
			problem = "Enter the target collection.";
		}
		// Refuses to copy a collection into itself; with drop set, run would otherwise drop the
		// source before reading it.
		if (problem == null && source.connectionId.equals(target.connectionId) && source.database.equals(target.database)
				&& source.collection.equals(target.collection)) {
			problem = "The source and the target are the same collection.";
		}
		if (problem == null) {
			try {
				// The filter is parsed only to see whether it is valid; a parse error becomes the
				// message.
				MongoTarget.filter(filter);
			} catch (RuntimeException e) {
				problem = "The filter is not valid JSON: " + e.getMessage();
			}
		}
		return problem;
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		String problem = validate();
		if (problem != null) {
			throw new IllegalStateException(problem);
		}
		MongoCollection<RawBsonDocument> from = source.database(context).getCollection(source.collection, RawBsonDocument.class);
		Document query = MongoTarget.filter(filter);
		MongoCollection<RawBsonDocument> to = target.database(context).getCollection(target.collection, RawBsonDocument.class);
		// The target is dropped before the source is read.
		if (target.drop) {
			to.drop();
		}
		long n;
		try (MongoCursor<RawBsonDocument> cursor = from.find(query).iterator();
				MongoTarget.Inserter<RawBsonDocument> inserter = new MongoTarget.Inserter<>(to)) {
			// Cancel is checked before each document; documents already added are still flushed
			// and counted in the result line.
			while (cursor.hasNext() && !cancelled(cancelled)) {
				inserter.add(cursor.next());
			}
			inserter.flush();
			n = inserter.getCount();
		}
		List<String> lines = new ArrayList<>();
		lines.add(source.describe() + " -> " + target.describe() + ": " + n + " documents imported");
		return lines;
	}

	@Override
	public CollectionImportConfig copy() {
		return fromMap(toMap());
	}

	@Override
	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("source", source.toMap());
		map.put("filter", filter);
		map.put("target", target.toMap());
		return map;
	}

	public static CollectionImportConfig fromMap(Map map) {
		return new CollectionImportConfig(MongoTarget.fromMap((Map) map.get("source")), text(map, "filter"),
				MongoTarget.fromMap((Map) map.get("target")));
	}

	@Override
	public String getSummary() {
		return "Collection import\nFrom: " + source.describe() + (filter.isBlank() ? "" : "\nFilter: " + filter) + "\nTo: "
				+ target.describe() + (target.drop ? " (dropped first)" : "");
	}

	@Override
	public List<UUID> getConnectionIds() {
		// Source ids come first, and an id used by both sides appears once.
		LinkedHashSet<UUID> ids = new LinkedHashSet<>(source.ids());
		ids.addAll(target.ids());
		return new ArrayList<>(ids);
	}
}
