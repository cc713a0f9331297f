/*
 * Base of the mapping tree that turns a document's fields into SQL rows. A tree is built or loaded
 * first, and fromMap picks the subclass from the saved type key. It is then bound, which creates
 * the tables and columns, and only after that is it asked for values document by document.
 * Subclasses share the name, parent link and bound flag kept here, and they extend toMap and
 * readFromMap with their own saved keys.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.document.DocumentField;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlValues;

/**
 * How one field of a document maps to SQL: a column (ValueMapping), a counter column
 * (AutomaticMapping) or an object/array with its fields (ObjectMapping). Bound mappings hold the
 * columns they created.
 */
public abstract class FieldMapping implements AccessMenuListener {

	private String name;
	/**
	 * Set by the parent when it adds or binds a child. Copies start without one.
	 */
	private FieldMapping parent;
	/**
	 * Stays false until a parent's bind marks it, or until the root's bindAll sets it. While it is
	 * false, bind creates nothing.
	 */
	private boolean bound;

	protected FieldMapping() {
	}

	/**
	 * Copies only the name; the parent and the bound flag are left unset. A copy must therefore be
	 * attached and bound again before it can write values.
	 */
	protected FieldMapping(FieldMapping other) {
		this.name = other.name;
	}

	/** The field's name in its parent object (for a counter: the column's name). */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldMapping getParent() {
		return parent;
	}

	public void setParent(FieldMapping parent) {
		this.parent = parent;
	}

	/** True once the mapping takes part in a bound tree (its parent's table exists). */
	public boolean isBound() {
		return bound;
	}

	protected void setBound(boolean bound) {
		this.bound = bound;
	}

	/** The column this mapping writes, or null. */
	public abstract SqlColumn getColumn();

	/** Sets the mappings below this one. */
	protected abstract void attachChildren(List children);

	/** Creates the mapping's columns in its table; created columns are added to cols. */
	public abstract void bind(List cols);

	/** The values this field gives its row; field holds the document value (or null). */
	protected abstract SqlValues generateValue(SqlRecordSession session, DocumentField field);

	public abstract FieldMapping copyMapping();

	protected Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		return map;
	}

	protected void readFromMap(Map map) {
		Object n = map.get("name");
		// A missing name stays null rather than becoming the text of null.
		this.name = n == null ? null : n.toString();
	}

	/** A mapping saved with toMap. */
	public static FieldMapping fromMap(ObjectMapping parent, Map map) {
		Object type = map.get("type");
		// Any type other than the automatic and object markers falls back to ValueMapping,
		// including a missing type. ValueMapping then expects the column and sqlType keys to be
		// present.
		if (AutomaticMapping.AUTOMATIC_TYPE.equals(type)) {
			return AutomaticMapping.fromMap(parent, map);
		}
		if (ObjectMapping.OBJECT_TYPE.equals(type)) {
			return ObjectMapping.fromMap(parent, map);
		}
		return ValueMapping.fromMap(parent, map);
	}

	/** The saved form of a mapping tree. */
	public static Map save(FieldMapping mapping) {
		return mapping.toMap();
	}
}
