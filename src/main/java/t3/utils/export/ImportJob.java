/*
 * Keeps an ordered list of SQL import units, each with an enabled flag, stores it as a map under
 * "units", and runs the enabled units in turn. Each unit gets its own SQL connection from the
 * ImportContext, which is closed after that unit. It also gets a MongoDB database chosen by the
 * unit's secondary connection id and database name. copy goes through toMap and the map
 * constructor, so the copy's entries are rebuilt from those maps.
 */
package t3.utils.export;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

import t3.utils.export.units.ImportContext;
import t3.utils.export.units.ImportUnitEntry;
import t3.utils.export.units.SqlImportUnit;

/**
 * An import of one or more SQL units into MongoDB collections.
 */
public class ImportJob {

	private final List<ImportUnitEntry> items = new ArrayList<>();

	public ImportJob() {
	}

	/**
	 * Each element must be a SqlImportUnit; any other type throws ClassCastException.
	 */
	public ImportJob(List units) {
		for (Object unit : units) {
			items.add(new ImportUnitEntry((SqlImportUnit) unit));
		}
	}

	public ImportJob(Map map) {
		Object list = map.get("units");
		// A missing or non-list "units" value leaves the job empty.
		if (list instanceof List) {
			for (Object unit : (List<?>) list) {
				Map m = (Map) unit;
				ImportUnitEntry entry = new ImportUnitEntry(SqlImportUnit.fromMap(m));
				// Only an explicit Boolean.FALSE disables a unit; a missing key or any other
				// value, such as the string "false", keeps it enabled.
				entry.setEnabled(!Boolean.FALSE.equals(m.get("enabled")));
				items.add(entry);
			}
		}
	}

	public List<ImportUnitEntry> getItems() {
		return items;
	}

	public void add(SqlImportUnit unit) {
		items.add(new ImportUnitEntry(unit));
	}

	public ImportJob copy() {
		return new ImportJob(toMap());
	}

	public Map toMap() {
		List<Map<String, Object>> units = new ArrayList<>();
		for (ImportUnitEntry entry : items) {
			Map<String, Object> m = entry.getUnit().toMap();
			m.put("enabled", entry.isEnabled());
			units.add(m);
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("units", units);
		return map;
	}

	/**
	 * Runs the enabled units in order. Returns one line per unit (documents imported, or the
	 * error); a unit's failure does not stop the next one.
	 */
	public List<String> run(ImportContext context, BooleanSupplier cancelled) {
		List<String> results = new ArrayList<>();
		for (ImportUnitEntry entry : items) {
			// Once cancelled reports true, every later unit is skipped while the loop still walks
			// to the end, so results list only the units that ran.
			if (!entry.isEnabled() || (cancelled != null && cancelled.getAsBoolean())) {
				continue;
			}
			SqlImportUnit unit = entry.getUnit();
			try (Connection jdbc = context.openSql(unit.getConnectionId())) {
				long n = unit.run(jdbc, context.mongoDatabase(unit.getSecondaryConnectionId(), unit.getDatabase()), cancelled);
				results.add(unit.getSummary() + ": " + n + " documents imported");
			} catch (SQLException | RuntimeException e) {
				Logger.warn("SQL import unit failed: {}: {}", unit.getSummary(), e.getMessage());
				results.add(unit.getSummary() + ": failed: " + e.getMessage());
			}
		}
		return results;
	}
}
