/*
 * Holds an ordered list of reschema units and runs them as one job. validate checks every unit
 * first. run then goes through the units in list order: it reads each unit's source documents
 * through its optional JSON filter, applies the unit's field changes to each document, and writes
 * the result either back over the source by _id or into the target collection. A unit that fails
 * is reported in the result lines and the next unit still runs. The config round-trips through
 * plain maps, and copy uses that to build a separate instance.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import t3.utils.export.jobs.JobConfig;
import t3.utils.export.jobs.MongoTarget;
import t3.utils.export.units.ImportContext;

/** A reschema job: its units, run one after the other (what the reschema tab edits and its task saves). */
public class ReschemaConfig extends JobConfig {

	private final List<ReschemaUnit> units = new ArrayList<>();

	public List<ReschemaUnit> getUnits() {
		return units;
	}

	/**
	 * Returns the first problem found, in unit order, or null when every unit is valid; an empty
	 * unit list is itself a problem.
	 */
	@Override
	public String validate() {
		if (units.isEmpty()) {
			return "Add a unit (a collection to reshape).";
		}
		for (ReschemaUnit unit : units) {
			String problem = unit.validate();
			if (problem != null) {
				return problem;
			}
		}
		return null;
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		// The whole config is checked before the first unit starts, so nothing is written when any
		// unit is invalid.
		String problem = validate();
		if (problem != null) {
			throw new IllegalStateException(problem);
		}
		List<String> lines = new ArrayList<>();
		for (ReschemaUnit unit : units) {
			// Cancellation is checked before each unit, so the units after a cancel are skipped
			// and the last line is "Cancelled."; a unit stopped part-way still gets its line with
			// the count it reached.
			if (cancelled != null && cancelled.getAsBoolean()) {
				lines.add("Cancelled.");
				break;
			}
			try {
				lines.add(unit.getName() + ": " + run(unit, context, cancelled) + " documents written to "
						+ unit.getTarget().database + "." + unit.getTarget().collection);
			} catch (Exception e) {
				// Catching per unit means a bad filter or a failing write in one unit does not
				// stop the units after it.
				lines.add(unit.getName() + ": failed: " + e.getMessage());
			}
		}
		return lines;
	}

	private static long run(ReschemaUnit unit, ImportContext context, BooleanSupplier cancelled) {
		MongoCollection<Document> from = unit.getSource().database(context).getCollection(unit.getSource().collection);
		// A blank filter becomes an empty query, which matches every document.
		Document query = isBlankText(unit.getFilter()) ? new Document() : Document.parse(unit.getFilter());
		long n = 0;
		if (unit.isInPlace()) {
			try (MongoCursor<Document> cursor = from.find(query).iterator()) {
				while (cursor.hasNext() && !(cancelled != null && cancelled.getAsBoolean())) {
					Document d = cursor.next();
					// The _id is read before the changes run, so the replacement still targets the
					// stored document even when a change alters or removes _id.
					Object id = d.get("_id");
					unit.getChanges().forEach(c -> c.apply(d));
					from.replaceOne(Filters.eq("_id", id), d);
					n++;
				}
			}
			return n;
		}
		MongoCollection<Document> to = unit.getTarget().open(context);
		try (MongoCursor<Document> cursor = from.find(query).iterator();
				MongoTarget.Inserter<Document> inserter = new MongoTarget.Inserter<>(to)) {
			while (cursor.hasNext() && !(cancelled != null && cancelled.getAsBoolean())) {
				Document d = cursor.next();
				unit.getChanges().forEach(c -> c.apply(d));
				inserter.add(d);
			}
			inserter.flush();
			n = inserter.getCount();
		}
		return n;
	}

	private static boolean isBlankText(String text) {
		return text == null || text.isBlank();
	}

	@Override
	public ReschemaConfig copy() {
		return fromMap(toMap());
	}

	@Override
	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		List<Map> list = new ArrayList<>();
		for (ReschemaUnit unit : units) {
			list.add(unit.toMap());
		}
		map.put("units", list);
		return map;
	}

	public static ReschemaConfig fromMap(Map map) {
		ReschemaConfig config = new ReschemaConfig();
		for (Object o : (List<?>) map.getOrDefault("units", new ArrayList<>())) {
			config.units.add(ReschemaUnit.fromMap((Map) o));
		}
		return config;
	}

	@Override
	public String getSummary() {
		StringBuilder text = new StringBuilder("Reschema");
		for (ReschemaUnit unit : units) {
			text.append('\n').append(unit).append(" (").append(unit.getChanges().size()).append(" changes)");
		}
		return text.toString();
	}

	@Override
	public List<UUID> getConnectionIds() {
		LinkedHashSet<UUID> ids = new LinkedHashSet<>();
		for (ReschemaUnit unit : units) {
			ids.addAll(unit.getSource().ids());
			ids.addAll(unit.getTarget().ids());
		}
		return new ArrayList<>(ids);
	}
}
