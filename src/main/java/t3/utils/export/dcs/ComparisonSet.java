/*
 * Wraps the collection pairs of a compare job and derives from them the distinct connection ids on
 * each side, a one-line-per-pair summary and a versioned map form. The source and target ids that
 * DcsTaskTuple asks for are the left and right ids. fromMap reads back what toMap writes, though
 * it never reads the stored VERSION.
 */
package t3.utils.export.dcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.compare.CollectionConfig;
import app.compare.ComparisonConfig;
import t3.compare.model.CollectionPairs;
import t3.compare.sync.DcsTaskTuple;

/**
 * A data compare job: its collection pairs; the left (source) and right (target) connections
 * are the ones the pairs name.
 */
public class ComparisonSet implements DcsTaskTuple {

	private static final int VERSION = 1;

	private final String type;
	private final CollectionPairs pairs;

	public ComparisonSet(CollectionPairs pairs) {
		this("DCSUnit", pairs);
	}

	public ComparisonSet(String type, CollectionPairs pairs) {
		this.type = type;
		// A null pairs argument becomes an empty CollectionPairs, so the other methods never see
		// null pairs.
		this.pairs = pairs == null ? new CollectionPairs() : pairs;
	}

	public CollectionPairs getCollectionPairs() {
		return pairs;
	}

	public List<UUID> getLeftConnectionIds() {
		List<UUID> ids = new ArrayList<>();
		for (ComparisonConfig config : pairs.getPairs()) {
			addId(ids, config.getSourceConfig());
		}
		return ids;
	}

	public List<UUID> getRightConnectionIds() {
		List<UUID> ids = new ArrayList<>();
		for (ComparisonConfig config : pairs.getPairs()) {
			addId(ids, config.getTargetConfig());
		}
		return ids;
	}

	private static void addId(List<UUID> ids, CollectionConfig side) {
		// Skips null sides and null ids and keeps each id once, in first-seen order: pairs A→B and
		// A→C give left [A] and right [B, C].
		if (side != null && side.getConnectionId() != null && !ids.contains(side.getConnectionId())) {
			ids.add(side.getConnectionId());
		}
	}

	@Override
	public List<UUID> getSourceIds() {
		return getLeftConnectionIds();
	}

	@Override
	public List<UUID> getTargetIds() {
		return getRightConnectionIds();
	}

	public ComparisonSet copy() {
		return new ComparisonSet(type, pairs.copy());
	}

	/** One line per pair: "db.coll @ connection -> db.coll @ connection". */
	public String getSummary() {
		StringBuilder b = new StringBuilder();
		for (ComparisonConfig config : pairs.getPairs()) {
			b.append(describe(config.getSourceConfig())).append(" \u2192 ").append(describe(config.getTargetConfig())).append('\n');
		}
		// trim drops the final newline, and no pairs give an empty string; describe reads each
		// side without a null check, so every pair needs both configs.
		return b.toString().trim();
	}

	private static String describe(CollectionConfig side) {
		return side.getDatabaseName() + "." + side.getCollectionName() + " @ " + side.getConnectionName();
	}

	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("VERSION", VERSION);
		map.put("type", type);
		map.put("collectionPairs", pairs.toMap());
		return map;
	}

	/** Reads what toMap wrote; type names the job kind ("DCSUnit") when the map does not. */
	public static ComparisonSet fromMap(String type, Map map) {
		Object stored = map.get("type");
		// A stored string type wins over the argument; the argument is used only when the map
		// lacks one or holds a non-string.
		return new ComparisonSet(stored instanceof String ? (String) stored : type,
				CollectionPairs.fromMap((Map) map.get("collectionPairs")));
	}
}
