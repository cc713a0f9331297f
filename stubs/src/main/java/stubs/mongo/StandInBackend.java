/*
 * Every command passes through the server-level handleCommand, which counts it and lists it as in
 * progress until it returns. It then goes to StandInDatabase, which rewrites or answers itself the
 * commands the memory backend lacks and passes the rest on.
 */
package stubs.mongo;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.DocumentComparator;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server's command set: the in-memory backend of mongo-java-server with
 * the commands it lacks and the program sends: read-only views (create with viewOn/pipeline; find,
 * aggregate and count on a view run its pipeline on the source), collMod (index hidden, validator,
 * validationLevel/validationAction, a view's pipeline), collection options kept for
 * listCollections (validator, collation, timeseries ...), hello; document validation on insert
 * and replacement (StandInValidation), users and roles (StandInSecurity), mapReduce
 * (StandInMapReduce), writable system.js (stored functions), currentOp listing the commands in
 * progress, and opcounters in serverStatus. It reports MongoDB 5.0.0 (wire version 13).
 * Further commands go into {@link StandInDatabase#handleCommand} (database level) or
 * {@link #handleCommand} (server level).
 */
public class StandInBackend extends MemoryBackend {

	@Override
	public MemoryDatabase openOrCreateDatabase(String databaseName) {
		return new StandInDatabase(databaseName, this);
	}

	/** Users and roles of all databases. */
	final StandInSecurity security = new StandInSecurity();
	/** The commands in progress (currentOp), by operation id. */
	private final Map<Long, Document> inProgress = new ConcurrentHashMap<>();
	private final AtomicLong opIds = new AtomicLong();
	/** serverStatus.opcounters: insert, query, update, delete, getmore, command. */
	private final Map<String, AtomicLong> opcounters = new LinkedHashMap<>();

	/**
	 * The server version reported: 5.0.0 with its wire version 13 (mongo-java-server's MONGO_5_0
	 * reports wire version 8, which the mongo shell mongosh 2.x refuses as older than MongoDB 4.4).
	 */
	static final MongoVersion VERSION = new MongoVersion() {
		@Override
		public List<Integer> getVersionArray() {
			return List.of(5, 0, 0);
		}

		@Override
		public int getWireVersion() {
			return 13;
		}
	};

	public StandInBackend() {
		version(VERSION);
		for (String kind : List.of("insert", "query", "update", "delete", "getmore", "command")) {
			opcounters.put(kind, new AtomicLong());
		}
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		long opid = opIds.incrementAndGet();
		String kind = opKind(command);
		opcounters.get(kind).incrementAndGet();
		Document op = new Document("opid", opid);
		op.put("active", Boolean.TRUE);
		op.put("op", kind.equals("getmore") ? "getmore" : kind);
		Object target = query.get(command);
		op.put("ns", databaseName + "." + (target instanceof String ? target : "$cmd"));
		op.put("command", query);
		SocketAddress client = channel == null ? null : channel.remoteAddress();
		op.put("client", client == null ? "" : String.valueOf(client).replaceFirst("^/", ""));
		// desc is conn plus a number derived from the hash of the channel id. MongoDB uses its
		// connection counter there, and here two connections can share one number.
		op.put("desc", "conn" + (channel == null ? 0 : Math.abs(channel.id().asShortText().hashCode() % 100000)));
		op.put("startNanos", System.nanoTime());
		inProgress.put(opid, op);
		try {
			if (command.equalsIgnoreCase("hello")) {
				Document result = super.handleCommand(channel, databaseName, "isMaster", query);
				result.put("isWritablePrimary", Boolean.TRUE);
				return result;
			}
			if (command.equalsIgnoreCase("currentOp")) {
				return currentOp(query);
			}
			if (command.equalsIgnoreCase("serverStatus")) {
				Document result = super.handleCommand(channel, databaseName, command, query);
				Document counters = new Document();
				opcounters.forEach((name, count) -> counters.put(name, count.get()));
				result.put("opcounters", counters);
				return result;
			}
			return super.handleCommand(channel, databaseName, command, query);
		} finally {
			inProgress.remove(opid);
		}
	}

	private static String opKind(String command) {
		switch (command.toLowerCase()) {
		case "insert":
			return "insert";
		case "find":
		case "count":
		case "aggregate":
		case "distinct":
			return "query";
		case "update":
		case "findandmodify":
			return "update";
		case "delete":
			return "delete";
		case "getmore":
			return "getmore";
		default:
			return "command";
		}
	}

	/** The commands in progress (this one included), filtered as the command's other fields ask. */
	private Document currentOp(Document query) {
		Document filter = new Document();
		query.forEach((key, value) -> {
			if (!key.startsWith("$") && !key.equalsIgnoreCase("currentOp") && !key.equals("lsid") && !key.equals("apiVersion")) {
				filter.put(key, value);
			}
		});
		List<Document> ops = new ArrayList<>();
		for (Document op : inProgress.values()) {
			Document shown = op.clone();
			long micros = (System.nanoTime() - (Long) shown.remove("startNanos")) / 1000;
			shown.put("secs_running", micros / 1_000_000);
			shown.put("microsecs_running", micros);
			if (filter.isEmpty() || new DefaultQueryMatcher().matches(shown, filter)) {
				ops.add(shown);
			}
		}
		return ok(new Document("inprog", ops));
	}

	static Document ok(Document result) {
		result.put("ok", 1.0);
		return result;
	}

	static Document cursor(String ns, List<Document> batch) {
		Document cursor = new Document("id", 0L);
		cursor.put("ns", ns);
		cursor.put("firstBatch", batch);
		return ok(new Document("cursor", cursor));
	}

	/** A database that knows views, extra collection options and hidden indexes. */
	public static class StandInDatabase extends MemoryDatabase {
		private final Map<String, Document> views = new ConcurrentHashMap<>();
		private final Map<String, Document> options = new ConcurrentHashMap<>();
		private final Map<String, Boolean> hiddenIndexes = new ConcurrentHashMap<>();

		/** Where the stand-in keeps system.js (a system collection the memory backend won't write). */
		static final String SYSTEM_JS = "system.js";
		static final String SYSTEM_JS_STORE = "__system_js";
		private final StandInBackend backend;

		StandInDatabase(String name, StandInBackend backend) {
			super(name, backend.getCursorRegistry());
			this.backend = backend;
		}

		@Override
		public Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
			if (SYSTEM_JS.equals(query.get(command))) {
				query = query.clone();
				query.put(command, SYSTEM_JS_STORE);
			}
			Object target = query.get(command);
			String name = target instanceof String ? (String) target : null;
			if (StandInSecurity.handles(command.toLowerCase())) {
				return backend.security.handle(databaseName, command.toLowerCase(), query);
			}
			switch (command.toLowerCase()) {
			case "insert":
				// Writes to a view's name are not refused here, as MongoDB refuses them with error
				// 166. They reach the memory backend as writes to a collection of that name.
				return insert(channel, command, name, query, resolver, oplog);
			case "update":
				return update(channel, command, name, query, resolver, oplog);
			case "mapreduce":
				return mapReduce(channel, name, query, resolver, oplog);
			case "create":
				if (query.containsKey("viewOn")) {
					// Only existing views are checked. A view may take the name of an existing
					// collection, which MongoDB refuses with this same error.
					if (views.containsKey(name)) {
						throw new de.bwaldvogel.mongo.exception.MongoServerError(48, "NamespaceExists", "Collection already exists. NS: " + databaseName + "." + name);
					}
					views.put(name, viewDefinition(query));
					return ok(new Document());
				}
				// capped collections: the memory backend has none, so the stand-in trims them itself after inserts
				Document plain = query.clone();
				plain.remove("capped");
				plain.remove("size");
				plain.remove("max");
				Document result = super.handleCommand(channel, command, plain, resolver, oplog);
				Document extra = new Document();
				for (String key : List.of("validator", "validationLevel", "validationAction", "collation", "timeseries", "expireAfterSeconds", "capped", "size", "max", "storageEngine")) {
					if (query.containsKey(key)) {
						extra.put(key, query.get(key));
					}
				}
				options.put(name, extra);
				return result;
			case "listcollections":
				return listCollections(query, super.handleCommand(channel, command, query, resolver, oplog));
			case "listindexes":
				return markHidden(name, super.handleCommand(channel, command, query, resolver, oplog));
			case "collmod":
				return collMod(name, query);
			case "drop":
				if (views.remove(name) != null) {
					return ok(new Document("ns", databaseName + "." + name));
				}
				options.remove(name);
				return super.handleCommand(channel, command, query, resolver, oplog);
			case "find":
			case "aggregate":
			case "count":
				if (name != null && views.containsKey(name)) {
					// A count on a view is answered as an aggregate. The reply is a cursor holding
					// {n}, or an empty batch when nothing matches, not the {n: count} reply
					// MongoDB gives for count.
					return super.handleCommand(channel, "aggregate", onView(command, name, query), resolver, oplog);
				}
				return super.handleCommand(channel, command, query, resolver, oplog);
			case "explain":
				return explain(channel, query, resolver, oplog);
			default:
				return super.handleCommand(channel, command, query, resolver, oplog);
			}
		}

		/**
		 * explain of a find or aggregate: the stand-in has no query planner, so the plan is a
		 * collection scan with the find's stages (or the pipeline); executionStats counts what the
		 * query returns.
		 */
		@SuppressWarnings("unchecked")
		private Document explain(Channel channel, Document query, DatabaseResolver resolver, Oplog oplog) {
			Document inner = (Document) query.get("explain");
			String verbosity = String.valueOf(query.getOrDefault("verbosity", "allPlansExecution"));
			String kind = inner.keySet().iterator().next();
			String coll = String.valueOf(inner.get(kind));
			List<Object> pipeline = new ArrayList<>();
			Document plan = new Document("stage", "COLLSCAN");
			Document filter = (Document) inner.getOrDefault(kind.equalsIgnoreCase("find") ? "filter" : "query", new Document());
			plan.put("filter", filter);
			plan.put("direction", "forward");
			if (kind.equalsIgnoreCase("aggregate")) {
				pipeline.addAll((Collection<Object>) inner.getOrDefault("pipeline", new ArrayList<>()));
			} else {
				pipeline.add(new Document("$match", filter));
				for (String[] stage : new String[][] { { "sort", "$sort", "SORT" }, { "skip", "$skip", "SKIP" }, { "limit", "$limit", "LIMIT" }, { "projection", null, "PROJECTION_DEFAULT" } }) {
					if (inner.get(stage[0]) != null) {
						if (stage[1] != null) {
							pipeline.add(new Document(stage[1], inner.get(stage[0])));
						}
						Document outer = new Document("stage", stage[2]);
						outer.put(stage[0].equals("projection") ? "transformBy" : stage[0].equals("sort") ? "sortPattern" : stage[0] + "Amount", inner.get(stage[0]));
						outer.put("inputStage", plan);
						plan = outer;
					}
				}
			}
			Document planner = new Document("namespace", databaseName + "." + coll);
			planner.put("indexFilterSet", Boolean.FALSE);
			planner.put("parsedQuery", filter);
			planner.put("winningPlan", plan);
			planner.put("rejectedPlans", new ArrayList<>());
			Document result = new Document("explainVersion", "1");
			result.put("queryPlanner", planner);
			if (kind.equalsIgnoreCase("aggregate")) {
				result.put("stages", new ArrayList<>(pipeline));
			}
			if (!verbosity.equalsIgnoreCase("queryPlanner")) {
				long start = System.nanoTime();
				List<Object> counting = new ArrayList<>(pipeline);
				counting.add(new Document("$count", "n"));
				long returned = countOf(channel, coll, counting, resolver, oplog);
				long millis = (System.nanoTime() - start) / 1_000_000;
				List<Object> all = new ArrayList<>();
				all.add(new Document("$count", "n"));
				Document stats = new Document("executionSuccess", Boolean.TRUE);
				stats.put("nReturned", returned);
				stats.put("executionTimeMillis", millis);
				stats.put("totalKeysExamined", 0L);
				stats.put("totalDocsExamined", countOf(channel, coll, all, resolver, oplog));
				// executionStages reuses the planner's stage tree. It lacks the per-stage
				// counters, such as nReturned or docsExamined, that MongoDB puts in each stage.
				stats.put("executionStages", plan);
				result.put("executionStats", stats);
			}
			result.put("command", inner);
			return ok(result);
		}

		@SuppressWarnings("unchecked")
		private long countOf(Channel channel, String coll, List<Object> pipeline, DatabaseResolver resolver, Oplog oplog) {
			Document aggregate = new Document("aggregate", coll);
			aggregate.put("pipeline", pipeline);
			aggregate.put("cursor", new Document());
			Document response = handleCommand(channel, "aggregate", aggregate, resolver, oplog);
			List<Document> batch = (List<Document>) ((Document) response.get("cursor")).get("firstBatch");
			return batch.isEmpty() ? 0L : ((Number) batch.get(0).get("n")).longValue();
		}

		private static Document viewDefinition(Document query) {
			Document def = new Document("viewOn", query.get("viewOn"));
			def.put("pipeline", query.containsKey("pipeline") ? query.get("pipeline") : new ArrayList<>());
			return def;
		}

		/** find/count/aggregate on a view become an aggregate on its source with its pipeline first. */
		@SuppressWarnings("unchecked")
		private Document onView(String command, String view, Document query) {
			Document def = views.get(view);
			String source = (String) def.get("viewOn");
			List<Object> pipeline = new ArrayList<>((Collection<Object>) def.get("pipeline"));
			Document aggregate = new Document("aggregate", views.containsKey(source) ? source : source);
			if (command.equalsIgnoreCase("aggregate")) {
				pipeline.addAll((Collection<Object>) query.get("pipeline"));
				aggregate.put("cursor", query.getOrDefault("cursor", new Document()));
			} else {
				Object filter = query.get(command.equalsIgnoreCase("find") ? "filter" : "query");
				if (filter != null) {
					pipeline.add(new Document("$match", filter));
				}
				for (String[] stage : new String[][] { { "sort", "$sort" }, { "skip", "$skip" }, { "limit", "$limit" }, { "projection", "$project" } }) {
					Object value = query.get(stage[0]);
					if (value != null && !(value instanceof Number && ((Number) value).longValue() == 0 && !stage[0].equals("skip"))) {
						pipeline.add(new Document(stage[1], value));
					}
				}
				if (command.equalsIgnoreCase("count")) {
					pipeline.add(new Document("$count", "n"));
				}
				aggregate.put("cursor", new Document());
			}
			aggregate.put("pipeline", pipeline);
			if (views.containsKey(source)) {
				return onView("aggregate", source, aggregate);
			}
			return aggregate;
		}

		@SuppressWarnings("unchecked")
		private Document listCollections(Document query, Document response) {
			Document cursor = (Document) response.get("cursor");
			List<Document> batch = new ArrayList<>((List<Document>) cursor.get("firstBatch"));
			for (Document entry : batch) {
				if (SYSTEM_JS_STORE.equals(entry.get("name"))) {
					entry.put("name", SYSTEM_JS);
				}
				Document extra = options.get((String) entry.get("name"));
				if (extra != null && !extra.isEmpty()) {
					Document merged = new Document((Map<String, Object>) entry.get("options"));
					merged.putAll(extra);
					entry.put("options", merged);
				}
				if (extra != null && extra.containsKey("timeseries")) {
					entry.put("type", "timeseries");
				}
			}
			views.forEach((name, def) -> {
				Document entry = new Document("name", name);
				entry.put("type", "view");
				entry.put("options", def.clone());
				entry.put("info", new Document("readOnly", Boolean.TRUE));
				batch.add(entry);
			});
			Object filter = query.get("filter");
			if (filter instanceof Document) {
				batch.removeIf(entry -> !matches(entry, (Document) filter));
			}
			return StandInBackend.cursor(databaseName + ".$cmd.listCollections", batch);
		}

		/** Top-level equality and $in, enough for the filters drivers send (name, type). */
		@SuppressWarnings("unchecked")
		private static boolean matches(Document entry, Document filter) {
			for (Map.Entry<String, Object> condition : filter.entrySet()) {
				Object actual = entry.get(condition.getKey());
				Object expected = condition.getValue();
				if (expected instanceof Document && ((Document) expected).containsKey("$in")) {
					if (!((Collection<Object>) ((Document) expected).get("$in")).contains(actual)) {
						return false;
					}
				} else if (!Objects.equals(actual, expected)) {
					return false;
				}
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		private Document markHidden(String collection, Document response) {
			Document cursor = (Document) response.get("cursor");
			for (Document index : (List<Document>) cursor.get("firstBatch")) {
				// MongoDB's planner stops using a hidden index, but here the flag only shows in
				// listIndexes.
				if (Boolean.TRUE.equals(hiddenIndexes.get(collection + "." + index.get("name")))) {
					index.put("hidden", Boolean.TRUE);
				}
			}
			return response;
		}

		@SuppressWarnings("unchecked")
		private Document collMod(String name, Document query) {
			if (views.containsKey(name)) {
				Document def = views.get(name);
				if (query.containsKey("viewOn")) {
					def.put("viewOn", query.get("viewOn"));
				}
				if (query.containsKey("pipeline")) {
					def.put("pipeline", query.get("pipeline"));
				}
				return ok(new Document());
			}
			if (resolveCollection(name, false) == null) {
				throw new de.bwaldvogel.mongo.exception.MongoServerError(26, "NamespaceNotFound", "ns does not exist: " + databaseName + "." + name);
			}
			Document result = new Document();
			Object index = query.get("index");
			if (index instanceof Document) {
				Document spec = (Document) index;
				String indexName = (String) spec.get("name");
				if (indexName == null) {
					indexName = findIndexName(name, (Document) spec.get("keyPattern"));
				}
				if (indexName == null) {
					throw new de.bwaldvogel.mongo.exception.MongoServerError(27, "IndexNotFound", "cannot find index " + spec + " for ns " + databaseName + "." + name);
				}
				if (spec.containsKey("hidden")) {
					boolean hidden = Boolean.TRUE.equals(spec.get("hidden"));
					Boolean old = hiddenIndexes.put(name + "." + indexName, hidden);
					result.put("hidden_old", old != null && old);
					result.put("hidden_new", hidden);
				}
			}
			Document extra = options.computeIfAbsent(name, n -> new Document());
			for (String key : List.of("validator", "validationLevel", "validationAction", "expireAfterSeconds")) {
				if (query.containsKey(key)) {
					extra.put(key, query.get(key));
				}
			}
			return ok(result);
		}

		/** insert: documents the collection's validator refuses are not written (error 121). */
		@SuppressWarnings("unchecked")
		private Document insert(Channel channel, String command, String name, Document query, DatabaseResolver resolver, Oplog oplog) {
			try {
				return insertValid(channel, command, name, query, resolver, oplog);
			} finally {
				trimCapped(name);
			}
		}

		/** A capped collection keeps its newest documents within its max count and size. */
		private void trimCapped(String name) {
			Document rules = options.get(name);
			MongoCollection<?> collection = name == null ? null : resolveCollection(name, false);
			if (rules == null || !Boolean.TRUE.equals(rules.get("capped")) || collection == null) {
				return;
			}
			long max = rules.get("max") instanceof Number ? ((Number) rules.get("max")).longValue() : 0;
			long size = rules.get("size") instanceof Number ? ((Number) rules.get("size")).longValue() : 0;
			while (collection.count() > 0 && ((max > 0 && collection.count() > max)
					|| (size > 0 && ((Number) collection.getStats().getOrDefault("size", 0)).longValue() > size))) {
				Document oldest = collection.handleQuery(new Document()).iterator().next();
				collection.deleteDocuments(new Document("_id", oldest.get("_id")), 1);
			}
		}

		@SuppressWarnings("unchecked")
		private Document insertValid(Channel channel, String command, String name, Document query, DatabaseResolver resolver, Oplog oplog) {
			Document rules = options.get(name);
			if (rules == null || !rules.containsKey("validator") || Boolean.TRUE.equals(query.get("bypassDocumentValidation"))) {
				return super.handleCommand(channel, command, query, resolver, oplog);
			}
			List<Document> documents = (List<Document>) query.get("documents");
			boolean ordered = !Boolean.FALSE.equals(query.get("ordered"));
			List<Document> accepted = new ArrayList<>();
			List<Integer> positions = new ArrayList<>();
			List<Document> errors = new ArrayList<>();
			for (int i = 0; i < documents.size(); i++) {
				if (StandInValidation.accepts(rules, documents.get(i))) {
					accepted.add(documents.get(i));
					positions.add(i);
				} else {
					errors.add(validationError(i, documents.get(i).get("_id")));
					if (ordered) {
						break;
					}
				}
			}
			Document result = ok(new Document("n", 0));
			if (!accepted.isEmpty()) {
				Document forwarded = query.clone();
				forwarded.put("documents", accepted);
				result = super.handleCommand(channel, command, forwarded, resolver, oplog);
				for (Document error : (List<Document>) result.getOrDefault("writeErrors", new ArrayList<>())) {
					error.put("index", positions.get(((Number) error.get("index")).intValue()));
					errors.add(0, error);
				}
			}
			if (!errors.isEmpty()) {
				errors.sort((a, b) -> Integer.compare(((Number) a.get("index")).intValue(), ((Number) b.get("index")).intValue()));
				result.put("writeErrors", errors);
			}
			return result;
		}

		/** update: a replacement document the validator refuses is not written (error 121). */
		@SuppressWarnings("unchecked")
		private Document update(Channel channel, String command, String name, Document query, DatabaseResolver resolver, Oplog oplog) {
			Document rules = options.get(name);
			if (rules == null || !rules.containsKey("validator") || Boolean.TRUE.equals(query.get("bypassDocumentValidation"))) {
				return super.handleCommand(channel, command, query, resolver, oplog);
			}
			List<Document> updates = (List<Document>) query.get("updates");
			List<Document> accepted = new ArrayList<>();
			List<Integer> positions = new ArrayList<>();
			List<Document> errors = new ArrayList<>();
			for (int i = 0; i < updates.size(); i++) {
				Object u = updates.get(i).get("u");
				// Only replacement documents are validated. Updates with operators such as $set
				// are written unchecked, while MongoDB validates the document they produce.
				boolean replacement = u instanceof Document && ((Document) u).keySet().stream().noneMatch(k -> k.startsWith("$"));
				if (!replacement || StandInValidation.accepts(rules, (Document) u)) {
					accepted.add(updates.get(i));
					positions.add(i);
				} else {
					errors.add(validationError(i, ((Document) u).get("_id")));
					if (!Boolean.FALSE.equals(query.get("ordered"))) {
						break;
					}
				}
			}
			Document result = ok(new Document("n", 0).append("nModified", 0));
			if (!accepted.isEmpty()) {
				Document forwarded = query.clone();
				forwarded.put("updates", accepted);
				result = super.handleCommand(channel, command, forwarded, resolver, oplog);
				for (Document error : (List<Document>) result.getOrDefault("writeErrors", new ArrayList<>())) {
					error.put("index", positions.get(((Number) error.get("index")).intValue()));
					errors.add(0, error);
				}
			}
			if (!errors.isEmpty()) {
				errors.sort((a, b) -> Integer.compare(((Number) a.get("index")).intValue(), ((Number) b.get("index")).intValue()));
				result.put("writeErrors", errors);
			}
			return result;
		}

		private static Document validationError(int index, Object id) {
			Document error = new Document("index", index);
			error.put("code", 121);
			error.put("errmsg", "Document failed validation");
			// errInfo holds only the failing _id, without the details of unmet rules that MongoDB
			// 5.0 adds.
			error.put("errInfo", new Document("failingDocumentId", id));
			return error;
		}

		/**
		 * mapReduce: map/reduce/finalize over the documents selected by query, sort and limit;
		 * out inline, or into a collection (replace, merge, reduce; optionally in another db).
		 */
		@SuppressWarnings("unchecked")
		private Document mapReduce(Channel channel, String name, Document query, DatabaseResolver resolver, Oplog oplog) {
			long start = System.currentTimeMillis();
			if (views.containsKey(name)) {
				throw new de.bwaldvogel.mongo.exception.MongoServerError(166, "CommandNotSupportedOnView", "Namespace " + databaseName + "." + name + " is a view, not a collection");
			}
			List<Document> documents = new ArrayList<>();
			MongoCollection<?> source = resolveCollection(name, false);
			if (source != null) {
				source.handleQuery(query.get("query") instanceof Document ? (Document) query.get("query") : new Document()).forEach(documents::add);
			}
			if (query.get("sort") instanceof Document && !((Document) query.get("sort")).isEmpty()) {
				documents.sort(new DocumentComparator((Document) query.get("sort")));
			}
			if (query.get("limit") instanceof Number && ((Number) query.get("limit")).intValue() > 0) {
				documents = new ArrayList<>(documents.subList(0, Math.min(documents.size(), ((Number) query.get("limit")).intValue())));
			}
			Object out = query.get("out");
			String mode = "inline";
			String outName = null;
			String outDb = databaseName;
			if (out instanceof String) {
				mode = "replace";
				outName = (String) out;
			} else if (out instanceof Document) {
				Document spec = (Document) out;
				for (String m : List.of("replace", "merge", "reduce")) {
					if (spec.get(m) instanceof String) {
						mode = m;
						outName = (String) spec.get(m);
					}
				}
				if (spec.get("db") instanceof String) {
					outDb = (String) spec.get("db");
				}
			}
			MongoDatabase target = outDb.equals(databaseName) ? this : resolver.resolve(outDb);
			Map<String, Object> existing = new LinkedHashMap<>();
			if (mode.equals("reduce") && target instanceof StandInDatabase) {
				MongoCollection<?> old = ((StandInDatabase) target).resolveCollection(outName, false);
				if (old != null) {
					old.handleQuery(new Document()).forEach(d -> existing.put(StandInMapReduce.toJson(d.get("_id")), d.get("value")));
				}
			}
			Document run = StandInMapReduce.run(documents, query.get("map"), query.get("reduce"), query.get("finalize"), query.get("scope") instanceof Document ? (Document) query.get("scope") : null, existing);
			List<Document> results = (List<Document>) run.get("results");
			Document counts = new Document("input", documents.size());
			counts.put("emit", run.get("emit"));
			counts.put("reduce", 0);
			counts.put("output", results.size());
			Document response = new Document();
			if (mode.equals("inline")) {
				response.put("results", results);
			} else {
				if (mode.equals("replace")) {
					try {
						target.handleCommand(channel, "drop", new Document("drop", outName), resolver, oplog);
					} catch (de.bwaldvogel.mongo.exception.MongoServerException noSuchCollection) {
						// nothing to replace yet
					}
					if (!results.isEmpty()) {
						target.handleCommand(channel, "insert", new Document("insert", outName).append("documents", results), resolver, oplog);
					}
				} else if (!results.isEmpty()) {
					List<Document> updates = new ArrayList<>();
					for (Document result : results) {
						updates.add(new Document("q", new Document("_id", result.get("_id"))).append("u", result).append("upsert", Boolean.TRUE));
					}
					target.handleCommand(channel, "update", new Document("update", outName).append("updates", updates), resolver, oplog);
				}
				response.put("result", outDb.equals(databaseName) ? outName : new Document("db", outDb).append("collection", outName));
			}
			response.put("timeMillis", (int) (System.currentTimeMillis() - start));
			response.put("counts", counts);
			return ok(response);
		}

		/** The index whose keys (names and directions) equal the key pattern. */
		private String findIndexName(String collection, Document keyPattern) {
			if (keyPattern == null) {
				return null;
			}
			for (de.bwaldvogel.mongo.backend.Index<?> index : resolveCollection(collection, true).getIndexes()) {
				List<String> keys = new ArrayList<>();
				index.getKeys().forEach(key -> keys.add(key.getKey() + (key.isAscending() ? "+" : "-")));
				List<String> pattern = new ArrayList<>();
				keyPattern.forEach((key, value) -> pattern.add(key + (value instanceof Number && ((Number) value).doubleValue() < 0 ? "-" : "+")));
				if (keys.equals(pattern)) {
					return index.getName();
				}
			}
			return null;
		}
	}
}
