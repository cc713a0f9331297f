/*
 * Gathers one run's pending rows by table and tracks the last value of each table and column in
 * two layers. The current layer is cleared by startRecord for every document; the kept layer lasts
 * the whole run. Mappings read parent keys and counter values through getValue, which prefers
 * current over kept. addRow both queues a row and makes its values current. clearRows drops only
 * the queued rows and the count, and leaves both value layers as they are.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlTable;
import t3.utils.sqlexport.schema.SqlValue;
import t3.utils.sqlexport.schema.SqlValues;

/**
 * State of one migration run: the last value written per table and column (counters continue
 * from it; child rows read their parent row's keys from it) and the rows waiting to be written.
 */
public class SqlRecordSession {

	private final Map<SqlTable, Map<SqlColumn, SqlValue>> kept = new HashMap<>();
	private final Map<SqlTable, Map<SqlColumn, SqlValue>> current = new HashMap<>();
	/**
	 * A LinkedHashMap, so getRows lists tables in the order each one first received a row.
	 */
	private final Map<SqlTable, List<SqlValues>> rows = new LinkedHashMap<>();
	/**
	 * Counts rows over all tables since the last clearRows.
	 */
	private int rowCount;

	/** Starts a new document: values not kept across records are forgotten. */
	public void startRecord() {
		current.clear();
	}

	/** The last value of the column: this record's, else the one kept from earlier records. */
	public SqlValue getValue(SqlTable table, SqlColumn column) {
		SqlValue value = current.getOrDefault(table, Map.of()).get(column);
		// Example: if a counter was kept as 5 in an earlier document and this document hasn't set
		// it yet, 5 is returned. Once this document sets it to 6, 6 is returned.
		return value != null ? value : kept.getOrDefault(table, Map.of()).get(column);
	}

	/** Stores the value as its column's last; keep = remembered across records (counters). */
	public void putValue(SqlTable table, SqlValue value, boolean keep) {
		current.computeIfAbsent(table, t -> new HashMap<>()).put(value.getColumn(), value);
		if (keep) {
			// A kept value survives startRecord, but a newer current value for the same column
			// still wins in getValue.
			kept.computeIfAbsent(table, t -> new HashMap<>()).put(value.getColumn(), value);
		}
	}

	/** Adds a row for the table; its values become the table's current values. */
	public void addRow(SqlTable table, SqlValues row) {
		for (SqlValue value : row) {
			// Values of a row become current even though they are not kept, so child rows of the
			// same document can read them.
			current.computeIfAbsent(table, t -> new HashMap<>()).put(value.getColumn(), value);
		}
		rows.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
		rowCount++;
	}

	/** Rows waiting to be written, by table. */
	public Map<SqlTable, List<SqlValues>> getRows() {
		return rows;
	}

	public int getPendingRowCount() {
		return rowCount;
	}

	/** Forgets the waiting rows (after they are written). */
	public void clearRows() {
		rows.clear();
		rowCount = 0;
	}
}
