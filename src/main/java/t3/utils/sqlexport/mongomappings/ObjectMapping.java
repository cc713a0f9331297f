/*
 * Maps an object or array inside a document, or the whole document at the root. bindAll on the
 * root creates the tables. The root and each embedded mapping get a fresh SqlTable, and an
 * embedded table starts with one copy of each key column of its parent; a non-embedded object
 * writes into its parent's table. writeDocument then produces rows through the session: a row's
 * own field values are collected, the row is added, and only then do the embedded children write
 * their rows, reading the parent's key values from the session. toMap and fromMap save and restore
 * the tree, and copies are deep but unbound.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.utils.document.DocumentField;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlTable;
import t3.utils.sqlexport.schema.SqlValue;
import t3.utils.sqlexport.schema.SqlValues;

/**
 * An object of a document and its fields. The root (the document) and embedded objects and arrays
 * have their own table; an embedded table starts with columns holding the parent row's key, and
 * an array's table gets one row per element. A non-embedded object's fields go into its parent's
 * table.
 */
public class ObjectMapping extends FieldMapping {

	public static final String OBJECT_TYPE = "OBJECT";

	private String tableName;
	private boolean embedded;
	private boolean array;
	private final List<FieldMapping> children = new ArrayList<>();
	/**
	 * Null until bind. For a non-embedded object it is the same instance as the parent's table.
	 */
	private SqlTable table;
	/** Parent key column -> the column holding it in this table. */
	private final Map<SqlColumn, SqlColumn> parentKeys = new LinkedHashMap<>();

	public ObjectMapping(String name, String tableName, boolean embedded, boolean array) {
		setName(name);
		this.tableName = tableName;
		this.embedded = embedded;
		this.array = array;
	}

	public ObjectMapping(ObjectMapping other) {
		super(other);
		this.tableName = other.tableName;
		this.embedded = other.embedded;
		this.array = other.array;
		List<FieldMapping> copies = new ArrayList<>();
		for (FieldMapping child : other.children) {
			copies.add(child.copyMapping());
		}
		// addChild sets this copy as the parent of each child copy.
		attachChildren(copies);
	}

	/** The mapping of a collection's documents to a table. */
	public static ObjectMapping root(String tableName) {
		return new ObjectMapping(null, tableName, false, false);
	}

	/** True when the object has its own table under its parent's. */
	public boolean isEmbedded() {
		return embedded;
	}

	public boolean isArray() {
		return array;
	}

	public boolean isRoot() {
		return getParent() == null;
	}

	/** The table the object's fields are written to (after bind). */
	public SqlTable getTable() {
		return table;
	}

	public List<FieldMapping> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public void addChild(FieldMapping child) {
		child.setParent(this);
		children.add(child);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void attachChildren(List list) {
		children.clear();
		for (FieldMapping child : (List<FieldMapping>) list) {
			addChild(child);
		}
	}

	@Override
	public SqlColumn getColumn() {
		return null;
	}

	/** Binds the tree from its root: creates all tables and columns. */
	public List<SqlTable> bindAll() {
		// Only the root marks itself bound. bind marks each child on the way down, so a mapping
		// that was never marked gets no table.
		setBound(true);
		bind(new ArrayList<>());
		return getTables();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bind(List cols) {
		if (!isBound()) {
			return;
		}
		ObjectMapping parent = (ObjectMapping) getParent();
		// Cleared so that binding again doesn't keep key columns of an earlier table.
		parentKeys.clear();
		if (parent == null || embedded) {
			table = new SqlTable(tableName);
			if (parent != null) {
				for (SqlColumn key : parent.getKeyColumns()) {
					// Example: the parent key _id of table orders becomes the column orders_id,
					// and a counter id of orders_items becomes orders_items_id. createColumn adds
					// a number if that name is already taken.
					String base = key.getName().startsWith("_") ? key.getName().substring(1) : key.getName();
					SqlColumn fk = table.createColumn(key.getTable().getName() + "_" + base, key.getSqlType(), key.getTypeInfo());
					table.addColumn(fk);
					cols.add(fk);
					parentKeys.put(key, fk);
				}
			}
		} else {
			table = parent.getTable();
		}
		for (FieldMapping child : children) {
			// Each child is re-parented and marked bound before its own bind, because
			// ValueMapping.bind reads its parent's table through getParent.
			child.setParent(this);
			child.setBound(true);
			child.bind(cols);
		}
		if (parent == null) {
			// Only the root table gets a primary key (its _id column); no embedded table gets one
			// here.
			table.setPrimaryKey(getKeyColumns());
		}
	}

	/** The columns that tell this object's rows apart: _id for the root, the counter for an embedded table. */
	public List<SqlColumn> getKeyColumns() {
		ObjectMapping parent = (ObjectMapping) getParent();
		// A non-embedded object shares its parent's rows, so it reports the parent's keys.
		if (parent != null && !embedded) {
			return parent.getKeyColumns();
		}
		List<SqlColumn> keys = new ArrayList<>();
		for (FieldMapping child : children) {
			// At the root, the keys are the bound child named _id. In an embedded table, they are
			// the bound counters.
			if (parent == null ? "_id".equals(child.getName()) && child.getColumn() != null
					: child instanceof AutomaticMapping && child.getColumn() != null) {
				keys.add(child.getColumn());
			}
		}
		if (keys.isEmpty() && parent != null) {
			// Example: an embedded table without a counter uses its copies of the parent's keys as
			// its key.
			keys.addAll(parentKeys.values());
		}
		return keys;
	}

	/** All tables of the tree below and including this object, parents first. */
	public List<SqlTable> getTables() {
		List<SqlTable> tables = new ArrayList<>();
		// A non-embedded object's table is its parent's, so only the parent lists it.
		if (table != null && (isRoot() || embedded)) {
			tables.add(table);
		}
		for (FieldMapping child : children) {
			if (child instanceof ObjectMapping) {
				tables.addAll(((ObjectMapping) child).getTables());
			}
		}
		return tables;
	}

	/** Writes the rows of one document (for the root). */
	public void writeDocument(SqlRecordSession session, Document document) {
		// Clears the previous document's current values, so that parent keys are read only from
		// this document or from kept values.
		session.startRecord();
		writeRow(session, new DocumentField((DocumentField) null, tableName, null, document));
	}

	@Override
	protected SqlValues generateValue(SqlRecordSession session, DocumentField field) {
		// An embedded mapping gives nothing to its parent's row. Its values go into rows of its
		// own table.
		if (embedded) {
			Object value = field == null ? null : field.getValue();
			if (array) {
				// Example: tags ["a","b"] writes two rows, tags "a" writes one, and tags null
				// writes none.
				List<?> elements = value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);
				for (Object element : elements) {
					writeRow(session, new DocumentField(field, getName(), null, element));
				}
			} else if (value != null) {
				writeRow(session, field);
			}
			return SqlValues.empty();
		}
		return rowValues(session, field, true);
	}

	/** One row of this object's own table. */
	private void writeRow(SqlRecordSession session, DocumentField field) {
		SqlValues row = SqlValues.empty();
		ObjectMapping parent = (ObjectMapping) getParent();
		for (Map.Entry<SqlColumn, SqlColumn> key : parentKeys.entrySet()) {
			// The parent key's value is the last one recorded for the parent's table in this
			// session, which is normally the parent row just added.
			SqlValue parentValue = parent == null ? null : session.getValue(key.getKey().getTable(), key.getKey());
			SqlValue value = SqlValue.of(parentValue == null ? null : parentValue.getValue(), key.getValue());
			row.add(value);
			// Recorded as current values of this table, so that deeper tables without a counter
			// can read them as their parent keys.
			session.putValue(table, value, false);
		}
		row.addAll(rowValues(session, field, false));
		// addRow makes this row's values current before the loop below. That is why embedded
		// children are written after the row and can read its keys.
		session.addRow(table, row);
		for (FieldMapping child : children) {
			if (child instanceof ObjectMapping && ((ObjectMapping) child).embedded) {
				child.generateValue(session, childField(field, child));
			}
		}
	}

	/** Values of the fields that stay in this row; embedded children come after the row when nested = false. */
	private SqlValues rowValues(SqlRecordSession session, DocumentField field, boolean nested) {
		SqlValues row = SqlValues.empty();
		for (FieldMapping child : children) {
			if (child instanceof ObjectMapping && ((ObjectMapping) child).embedded) {
				continue;
			}
			SqlValues values = child.generateValue(session, childField(field, child));
			for (SqlValue value : values) {
				// Recorded under this object's table. For a non-embedded object that is the
				// enclosing row's table, so sibling key values become visible.
				session.putValue(table, value, false);
			}
			row.addAll(values);
		}
		if (nested) {
			// Only on the nested path, where this object shares an enclosing row: its embedded
			// children write their rows here, before that row is added. They read their keys from
			// values already recorded for it.
			for (FieldMapping child : children) {
				if (child instanceof ObjectMapping && ((ObjectMapping) child).embedded) {
					child.generateValue(session, childField(field, child));
				}
			}
		}
		return row;
	}

	/** The field of a child mapping in this object's value ("" = the value itself). */
	private static DocumentField childField(DocumentField field, FieldMapping child) {
		Object value = field == null ? null : field.getValue();
		String name = child.getName();
		Object childValue;
		// A counter never takes a document value. A "" child takes the value itself, unless that
		// value is a map, in which case it gets null.
		if (name == null || name.isEmpty() || child instanceof AutomaticMapping) {
			childValue = child instanceof AutomaticMapping ? null : value instanceof Map ? null : value;
		} else {
			// Example: a field city under a string value, or under null, gives null.
			childValue = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
		}
		return new DocumentField(field, name, null, childValue);
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("type", OBJECT_TYPE);
		map.put("table", tableName);
		map.put("embedded", embedded);
		map.put("array", array);
		List<Map> list = new ArrayList<>();
		for (FieldMapping child : children) {
			list.add(child.toMap());
		}
		map.put("children", list);
		return map;
	}

	public static ObjectMapping fromMap(ObjectMapping parent, Map map) {
		// embedded and array are true only if they were saved as Boolean true. Anything else,
		// including a missing key, reads as false.
		ObjectMapping self = new ObjectMapping(null, String.valueOf(map.get("table")),
				Boolean.TRUE.equals(map.get("embedded")), Boolean.TRUE.equals(map.get("array")));
		self.readFromMap(map);
		self.setParent(parent);
		Object list = map.get("children");
		if (list instanceof List) {
			for (Object child : (List<?>) list) {
				self.addChild(FieldMapping.fromMap(self, (Map) child));
			}
		}
		return self;
	}

	/** The saved form of this tree. */
	public Map save() {
		return toMap();
	}

	@Override
	public FieldMapping copyMapping() {
		// A deep copy without a parent, table or parent keys; it must be bound again.
		return new ObjectMapping(this);
	}

	@Override
	public AccessMenuListener copyMappable() {
		return new ObjectMapping(this);
	}
}
