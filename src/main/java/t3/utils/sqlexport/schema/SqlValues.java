/*
 * An ordered list of column values that forms a row, or part of one. add and addAll change this
 * list and return it for chaining, and they keep duplicates.
 */
package t3.utils.sqlexport.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Values for some columns of a row.
 */
public class SqlValues implements Iterable<SqlValue> {

	private final List<SqlValue> values = new ArrayList<>();

	public static SqlValues empty() {
		return new SqlValues();
	}

	public static SqlValues of(SqlValue... values) {
		SqlValues result = new SqlValues();
		// Copies the given elements, so later changes to the array don't reach this list.
		result.values.addAll(Arrays.asList(values));
		return result;
	}

	public SqlValues add(SqlValue value) {
		values.add(value);
		return this;
	}

	public SqlValues addAll(SqlValues other) {
		values.addAll(other.values);
		return this;
	}

	/** The value for a column, or null. */
	public SqlValue get(SqlColumn column) {
		// Matches columns by identity, not by name. If a column occurs twice, the first value
		// wins.
		return values.stream().filter(v -> v.getColumn() == column).findFirst().orElse(null);
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public Iterator<SqlValue> iterator() {
		return values.iterator();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
