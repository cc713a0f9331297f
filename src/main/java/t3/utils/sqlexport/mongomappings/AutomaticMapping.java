/*
 * Field mapping that produces a sequential INT32 counter column instead of reading values from the
 * document. bind adds the column to the parent's table, and generateValue needs that column. For
 * an embedded parent, the first value in a session is initialValue and each later call adds one to
 * the value the session holds. toMap and fromMap store the start value under "initialValue".
 * Copies keep the start value but not the column, so a copy must be bound again.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import t3.sqlnosql.tosql.ColumnTypeInfo;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.TypedValue;
import t3.utils.document.DocumentField;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlTable;
import t3.utils.sqlexport.schema.SqlValue;
import t3.utils.sqlexport.schema.SqlValues;

public class AutomaticMapping extends FieldMapping
{
	public static final String AUTOMATIC_TYPE = "AUTOMATIC";

	/**
	 * Null until bind runs with a bound mapping and an embedded parent.
	 */
	private SqlColumn column;
	
	private int initialValue;
	
	public AutomaticMapping(AutomaticMapping other)
	{
		super(other);
		// The column is not copied; the copy starts with a null column.
		this.initialValue = other.initialValue;
	}

	public AutomaticMapping(int initialValue)
	{
		super();
		this.initialValue = initialValue;
	}
	
	public AutomaticMapping copy()
	{
		return new AutomaticMapping(this);
	}

	@Override
	public SqlColumn getColumn()
	{
		return this.column;
	}	
	
	public int getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(int initialValue) {
		this.initialValue = initialValue;
	}

	@Override
	protected void attachChildren(List children)
	{
		
	}
	
	@Override
	public void bind(List cols)
	{
		// Nothing is created unless the mapping is bound and its parent is embedded. The column
		// takes the mapping's name and type INT32.
		if (isBound())
		{
			ObjectMapping parent = (ObjectMapping)getParent();
			SqlTable table = parent.getTable();

			if (parent.isEmbedded())
			{
				String name = getName();

				this.column = table.createColumn(name, SqlType.INT32, new ColumnTypeInfo(SqlType.INT32));

				table.addColumn(this.column);
			}
		}
	}

	@Override
	protected SqlValues generateValue(SqlRecordSession session,
			DocumentField field)
	{
		SqlValues subValues = SqlValues.empty();
		
		// A non-embedded parent yields an empty SqlValues and leaves the session unchanged.
		if (((ObjectMapping)getParent()).isEmbedded())
		{
			SqlTable table = column.getTable();
			// The session holds the last value per table and column. With initialValue 1, the
			// first record gets 1; the next call reads 1 and emits 2.
			SqlValue currentValue = session.getValue(table, column);
			if (currentValue == null)
			{
				// First value of the sequence
				currentValue = SqlValue.of(initialValue, column);
			}
			else
			{
				// Continue from the last value
				Number safeValue = (Number) currentValue.getTypedValue().getValue();
				currentValue = SqlValue.ofTyped(
						new TypedValue(column.getSqlType(), safeValue.intValue()+1), column);
			}
			
			// Storing the value lets the next call continue the sequence from it.
			session.putValue(table, currentValue, true);
			subValues = SqlValues.of(currentValue);
		}
		
		return subValues;
	}

	@Override
	protected Map toMap()
	{
		Map map = super.toMap();
		map.put("type", AUTOMATIC_TYPE);
		map.put("initialValue", this.initialValue);
		return map;
	}
	
	/**
	 * Create a new AutomaticMapping with an initial value specified by the map.
	 */
	public static AutomaticMapping fromMap(ObjectMapping parent, Map map)
	{
		AutomaticMapping self;
		
		// Without the key the sequence starts at 0. A stored value that is not an Integer makes
		// the cast throw.
		if(map.containsKey("initialValue"))
		{
			self = new AutomaticMapping(((Integer)map.get("initialValue")).intValue());
		}
		else
		{
			self = new AutomaticMapping(0);
		}
		
		// Common fields are read from the map before the parent is attached.
		self.readFromMap(map);
		self.setParent(parent);
		return self;
	}

	@Override
	public FieldMapping copyMapping()
	{
		return this.copy();
	}
	
	@Override
	public AccessMenuListener copyMappable()
	{
		return this.copy();
	}
}
