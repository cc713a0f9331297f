/*
 * Loads the two documents of a matched pair and compares them as a ComparisonConfig directs.
 * loadDocuments reads each side by its key, which is the document's _id or a document of
 * match-field values. compare then picks the fields to compare by mode and returns an outcome of
 * EQUAL, DIFFERENT, ONLY_SOURCE or ONLY_TARGET. Field access is shared by key building, per-field
 * comparison and field removal. It follows dotted paths through maps and fans out over arrays, or
 * finds a name at any depth, and uses the MISSING sentinel for absent fields.
 */
package app.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Projections;

import t3.compare.engine.outcome.ComparedDocuments;
import t3.compare.engine.outcome.ComparisonOutcome;
import t3.compare.engine.outcome.ComparisonOutcome.Kind;
import t3.compare.engine.pairs.DocumentPair;
import t3.utils.connman.Connection;
import t3.utils.documents.comparison.DocumentEquality;

/**
 * Reads and compares the two documents of a pair as a comparison config says: keys are the _id
 * or the match fields' values; the fields compared are all, the specific ones, or all but the
 * ignored ones.
 */
public class PairComparer {

	/** The value of a field that a document does not have. */
	public static final Object MISSING = new Object() {
		// MISSING is always compared by identity (==). This keeps a field that holds null distinct
		// from a field that is absent; the text only appears when the value is printed.
		@Override
		public String toString() {
			return "(missing)";
		}
	};

	/**
	 * Read for the match mode, the compare mode, the match fields and the null handling on every
	 * call.
	 */
	private final ComparisonConfig config;

	public PairComparer(ComparisonConfig config) {
		this.config = config;
	}

	/**
	 * A side whose key is null is not read and stays null. The keys in the result are recomputed
	 * from the loaded documents, not taken from the pair.
	 */
	public ComparedDocuments loadDocuments(DocumentPair pair, Connection sourceClient, Connection targetClient) {
		Document source = pair.getSourceKey() == null ? null : read(sourceClient, config.getSourceConfig(), pair.getSourceKey());
		Document target = pair.getTargetKey() == null ? null : read(targetClient, config.getTargetConfig(), pair.getTargetKey());
		return new ComparedDocuments(source, target, source == null ? null : keyOf(source), target == null ? null : keyOf(target));
	}

	private Document read(Connection connection, CollectionConfig side, Object key) {
		// The side's own filter and the key filter must both match. first() gives null when no
		// document matches, which later shows up as an ONLY_ outcome.
		Bson filter = and(parse(side.getFilterQuery()), keyFilter(key));
		Document projection = parse(side.getProjectionFields());
		// An empty projection is passed as null, so the whole document is returned instead of an
		// empty projection.
		return collection(connection, side).find(filter).projection(projection.isEmpty() ? null : projection).first();
	}

	/** The collection a side of the config names, on the connection. */
	public static MongoCollection<Document> collection(Connection connection, CollectionConfig side) {
		return connection.getDatabase(side.getDatabaseName()).getCollection(side.getCollectionName());
	}

	/** The side's filter combined with nothing else (all its documents). */
	public Bson sideFilter(CollectionConfig side) {
		// Blank or null filter text gives an empty document, which matches every document of the
		// collection.
		return parse(side.getFilterQuery());
	}

	/** What to read of each document to know its key. */
	public Bson keyProjection() {
		// Only the fields that make up the key are read. For match fields, every spec's name is
		// included as it is.
		if (config.isMatchOnId()) {
			return Projections.include("_id");
		}
		return Projections.include(config.getEffectiveMatchFields().getNames());
	}

	/** The key of a document: its _id, or a document of the match fields' values (null if missing). */
	public Object keyOf(Document doc) {
		if (config.isMatchOnId()) {
			return doc.get("_id");
		}
		// A missing match field is stored as null. For example, {a: null} and {} both give the key
		// {a: null} for match field a, so the two documents pair up.
		Document key = new Document();
		for (FieldSpec spec : config.getEffectiveMatchFields()) {
			Object value = valueAt(doc, spec);
			key.put(spec.fieldName, value == MISSING ? null : value);
		}
		return key;
	}

	/**
	 * For match fields, the key document is copied and used as an equality filter on each field.
	 */
	private Document keyFilter(Object key) {
		if (config.isMatchOnId()) {
			return new Document("_id", key);
		}
		return new Document((Document) key);
	}

	public ComparisonOutcome compare(ComparedDocuments docs, DocumentPair pair, FieldList fieldList) {
		Document source = docs.getSource();
		Document target = docs.getTarget();
		// Null tells the caller there is nothing to report for this pair.
		if (source == null && target == null) {
			return null;
		}
		if (target == null) {
			return new ComparisonOutcome(Kind.ONLY_SOURCE, pair, null, source, null);
		}
		if (source == null) {
			return new ComparisonOutcome(Kind.ONLY_TARGET, pair, null, null, target);
		}
		// A null list acts as an empty one. In SPECIFIC_FIELDS mode that compares nothing and
		// gives EQUAL; in ALL_EXCEPT_IGNORED mode nothing is removed.
		FieldList fields = fieldList == null ? new FieldList() : fieldList;
		List<String> different;
		switch (config.getCompareMode()) {
		case SPECIFIC_FIELDS:
			different = new ArrayList<>();
			for (FieldSpec spec : fields) {
				if (!sameValue(valueAt(source, spec), valueAt(target, spec))) {
					different.add(spec.fieldName);
				}
			}
			break;
		case ALL_EXCEPT_IGNORED:
			// Ignored fields are removed from deep copies, so the documents kept in the outcome
			// still have them.
			different = DocumentEquality.differingFields(without(source, fields), without(target, fields), config);
			break;
		default:
			different = DocumentEquality.differingFields(source, target, config);
			break;
		}
		if (different.isEmpty()) {
			// An EQUAL outcome carries no documents or field names.
			return new ComparisonOutcome(Kind.EQUAL, pair, null, null, null);
		}
		return new ComparisonOutcome(Kind.DIFFERENT, pair, different, source, target);
	}

	/**
	 * MISSING equals only MISSING, or null when the config treats null as missing. Example:
	 * MISSING against null gives true only with that setting; MISSING against 0 always gives
	 * false.
	 */
	private boolean sameValue(Object a, Object b) {
		if (a == MISSING || b == MISSING) {
			Object other = a == MISSING ? b : a;
			return other == MISSING || (other == null && config.isTreatNullAsMissing());
		}
		return DocumentEquality.valuesEqual(a, b, config);
	}

	/** A field's value: at the path, or (ANY_OCCURRENCE) the list of all fields so named; MISSING if none. */
	@SuppressWarnings("unchecked")
	public static Object valueAt(Map<String, Object> doc, FieldSpec spec) {
		// Names are collected in traversal order. An empty result becomes MISSING, so "no such
		// field" is told apart from a field that is present.
		if (spec.eG == MatchType.ANY_OCCURRENCE) {
			List<Object> found = new ArrayList<>();
			collect(doc, spec.fieldName, found);
			return found.isEmpty() ? MISSING : found;
		}
		// "a.b.c" becomes the path [a, b, c], looked up from the document's root.
		return atPath(doc, Arrays.asList(spec.fieldName.split("\\.")));
	}

	@SuppressWarnings("unchecked")
	private static Object atPath(Object current, List<String> path) {
		// When the path is used up, the value reached is the result, including null.
		if (path.isEmpty()) {
			return current;
		}
		if (current instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) current;
			// containsKey rather than get, so a key present with the value null returns null and
			// not MISSING.
			if (!map.containsKey(path.get(0))) {
				return MISSING;
			}
			return atPath(map.get(path.get(0)), path.subList(1, path.size()));
		}
		// Arrays fan out. For example, {a: [{b: 1}, {c: 2}, {b: 3}]} with path a.b gives [1, 3];
		// elements without the field are left out.
		if (current instanceof List) {
			List<Object> values = new ArrayList<>();
			for (Object element : (List<Object>) current) {
				Object value = atPath(element, path);
				if (value != MISSING) {
					values.add(value);
				}
			}
			return values.isEmpty() ? MISSING : values;
		}
		// A scalar or null with path left to follow has no such field.
		return MISSING;
	}

	@SuppressWarnings("unchecked")
	private static void collect(Object current, String name, List<Object> found) {
		if (current instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) current).entrySet()) {
				// A match is added and then searched as well, so nested fields of the same name
				// are also found: {x: {x: 1}} gives [{x: 1}, 1].
				if (e.getKey().equals(name)) {
					found.add(e.getValue());
				}
				collect(e.getValue(), name, found);
			}
		} else if (current instanceof List) {
			for (Object element : (List<Object>) current) {
				collect(element, name, found);
			}
		}
	}

	/** A deep copy of the document without the given fields. */
	static Document without(Document doc, FieldList fields) {
		// The copy is taken first, so the removals below never touch the caller's document.
		Document copy = (Document) deepCopy(doc);
		for (FieldSpec spec : fields) {
			if (spec.eG == MatchType.ANY_OCCURRENCE) {
				removeAll(copy, spec.fieldName);
			} else {
				removePath(copy, Arrays.asList(spec.fieldName.split("\\.")));
			}
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	private static Object deepCopy(Object value) {
		// Every map becomes a new Document and every list a new ArrayList; leaf values are shared,
		// not copied.
		if (value instanceof Map) {
			Document copy = new Document();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				copy.put(e.getKey(), deepCopy(e.getValue()));
			}
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<>();
			for (Object o : (List<Object>) value) {
				copy.add(deepCopy(o));
			}
			return copy;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void removePath(Object current, List<String> path) {
		if (current instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) current;
			// Only the last path step is removed. A missing middle step makes map.get return null,
			// and the call below then does nothing.
			if (path.size() == 1) {
				map.remove(path.get(0));
			} else {
				removePath(map.get(path.get(0)), path.subList(1, path.size()));
			}
		} else if (current instanceof List) {
			// Array elements are handled one by one, so "a.b" removes b from every object inside
			// the array a.
			for (Object element : (List<Object>) current) {
				removePath(element, path);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void removeAll(Object current, String name) {
		if (current instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) current;
			// The name is removed at this level before descending, so the removed value is not
			// searched again.
			map.remove(name);
			for (Object value : map.values()) {
				removeAll(value, name);
			}
		} else if (current instanceof List) {
			for (Object element : (List<Object>) current) {
				removeAll(element, name);
			}
		}
	}

	/** A JSON filter or projection; blank text gives an empty document. */
	public static Document parse(String json) {
		// The text is read as extended JSON by Document.parse; text that does not parse throws.
		return json == null || json.isBlank() ? new Document() : Document.parse(json);
	}

	private static Bson and(Document filter, Document key) {
		// With no side filter, the key filter is used on its own instead of a one-element $and.
		if (filter.isEmpty()) {
			return key;
		}
		return new Document("$and", Arrays.asList(filter, key));
	}
}
