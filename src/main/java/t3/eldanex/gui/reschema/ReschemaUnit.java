/*
 * Describes one collection to reshape: a source, a target, an optional JSON filter and an ordered
 * list of field changes that ReschemaConfig applies to each document. The target starts at the
 * source location with "_reschema" added to the collection name. When the target is edited to
 * point at the source itself, isInPlace turns true and the job overwrites the source documents
 * instead of inserting elsewhere. Name and filter are never null.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.export.jobs.MongoTarget;

/**
 * One collection a reschema job reshapes: its documents, with the unit's field changes applied,
 * are written to the target collection (by default "collection_reschema" next to it; the
 * collection itself is updated in place when it is its own target).
 */
public class ReschemaUnit {

	private String name = "";
	private final MongoTarget source;
	private final MongoTarget target;
	private String filter = "";
	private final List<FieldChange> changes = new ArrayList<>();

	public ReschemaUnit(UUID connectionId, String database, String collection) {
		this.source = new MongoTarget(connectionId, database, collection, false);
		// Example: collection orders in database shop gives the target shop.orders_reschema on the
		// same connection.
		this.target = new MongoTarget(connectionId, database, collection + "_reschema", true);
	}

	private ReschemaUnit(MongoTarget source, MongoTarget target) {
		this.source = source;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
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

	public List<FieldChange> getChanges() {
		return changes;
	}

	/** Whether the unit rewrites its source collection in place. */
	public boolean isInPlace() {
		// A null source connection id never counts as in place; connection, database and
		// collection must all match.
		return source.connectionId != null && source.connectionId.equals(target.connectionId)
				&& source.database.equals(target.database) && source.collection.equals(target.collection);
	}

	public String validate() {
		String problem = source.validate("source");
		if (problem == null) {
			problem = target.validate("target");
		}
		if (problem == null && (source.collection == null || target.collection == null || target.collection.isBlank())) {
			problem = "Enter the source and target collections.";
		}
		for (FieldChange change : changes) {
			if (problem == null) {
				problem = change.validate();
			}
		}
		// Only the first problem is kept, prefixed with the unit name, e.g. "Unit 1: Enter the
		// source and target collections."
		return problem == null ? null : name + ": " + problem;
	}

	public ReschemaUnit copy() {
		return fromMap(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("source", source.toMap());
		map.put("target", target.toMap());
		map.put("filter", filter);
		List<Map> list = new ArrayList<>();
		for (FieldChange change : changes) {
			list.add(change.toMap());
		}
		map.put("changes", list);
		return map;
	}

	public static ReschemaUnit fromMap(Map map) {
		// Missing name, filter or changes entries come out empty, through the null handling in the
		// setters and the getOrDefault below.
		ReschemaUnit unit = new ReschemaUnit(MongoTarget.fromMap((Map) map.get("source")), MongoTarget.fromMap((Map) map.get("target")));
		unit.setName((String) map.get("name"));
		unit.setFilter((String) map.get("filter"));
		for (Object o : (List<?>) map.getOrDefault("changes", new ArrayList<>())) {
			unit.changes.add(FieldChange.fromMap((Map) o));
		}
		return unit;
	}

	@Override
	public String toString() {
		// Used as the unit list label, so it changes when the target is edited.
		return name + ": " + source.describe() + " -> " + target.database + "." + target.collection;
	}
}
