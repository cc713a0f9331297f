/*
 * Maps one field to one column of its parent's table. bind creates the column, which createColumn
 * may rename, and adds it to the parent's table. generateValue then builds the column value from
 * the field's value. If building the value throws a runtime exception, the value is written as
 * NULL with a warning, so one bad value doesn't stop the run. toMap and fromMap save and restore
 * the column name, the type name and the length.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.sqlnosql.tosql.ColumnTypeInfo;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.document.DocumentField;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlValue;
import t3.utils.sqlexport.schema.SqlValues;

/**
 * A field written to one column. The name "" stands for the value itself (an array's elements).
 */
public class ValueMapping extends FieldMapping {

	public static final String VALUE_TYPE = "VALUE";

	private String columnName;
	private SqlType sqlType;
	/**
	 * Passed into ColumnTypeInfo together with the type. MappingBuilder uses 255 for a string _id
	 * and 0 for everything else.
	 */
	private int length;
	/**
	 * Null until bind, so before binding getKeyColumns passes over this mapping.
	 */
	private SqlColumn column;

	public ValueMapping(String name, String columnName, SqlType sqlType, int length) {
		setName(name);
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.length = length;
	}

	public ValueMapping(ValueMapping other) {
		super(other);
		this.columnName = other.columnName;
		this.sqlType = other.sqlType;
		this.length = other.length;
	}

	public String getColumnName() {
		return columnName;
	}

	public SqlType getSqlType() {
		return sqlType;
	}

	@Override
	public SqlColumn getColumn() {
		return column;
	}

	@Override
	protected void attachChildren(List children) {
		// a value has no fields below it
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bind(List cols) {
		// An unbound mapping creates no column, and column keeps its earlier value.
		if (isBound()) {
			ObjectMapping parent = (ObjectMapping) getParent();
			// The column's name can differ from columnName, because createColumn appends _2, _3
			// and so on when the name clashes, ignoring case.
			column = parent.getTable().createColumn(columnName, sqlType, new ColumnTypeInfo(sqlType, length));
			parent.getTable().addColumn(column);
			cols.add(column);
		}
	}

	@Override
	protected SqlValues generateValue(SqlRecordSession session, DocumentField field) {
		// A missing field gives a NULL value. Every value mapping therefore adds exactly one value
		// to its row.
		Object value = field == null ? null : field.getValue();
		SqlValue sqlValue;
		try {
			sqlValue = SqlValue.of(value, column);
		} catch (RuntimeException e) {
			Logger.warn("Value {} does not fit column {} ({}): written as NULL", value, column, sqlType);
			sqlValue = SqlValue.of(null, column);
		}
		return SqlValues.of(sqlValue);
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("type", VALUE_TYPE);
		map.put("column", columnName);
		map.put("sqlType", sqlType.name());
		map.put("length", length);
		return map;
	}

	public static ValueMapping fromMap(ObjectMapping parent, Map map) {
		Object len = map.get("length");
		ValueMapping self = new ValueMapping(null, String.valueOf(map.get("column")),
				SqlType.valueOf(String.valueOf(map.get("sqlType"))), len instanceof Number ? ((Number) len).intValue() : 0);
		self.readFromMap(map);
		self.setParent(parent);
		return self;
	}

	@Override
	public FieldMapping copyMapping() {
		return new ValueMapping(this);
	}

	@Override
	public AccessMenuListener copyMappable() {
		return new ValueMapping(this);
	}
}
