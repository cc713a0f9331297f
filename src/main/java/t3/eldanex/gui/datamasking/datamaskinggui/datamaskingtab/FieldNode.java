/*
 * Models one field of a unit's field tree together with its masking rule, and applies the tree to
 * documents. Scanned nodes are built from SqlColumns by scanned and start with KEEP; nodes added
 * by hand start with RANDOM. Tree edits go through insertChild and removeChild, and rule edits
 * through applySetting or setValues; each tells the shared FieldObserver through refresh. toMap
 * and readSettings save and rebuild the tree, copyUnder deep-copies it, and maskDocument with
 * maskValue walk it to produce a masked document.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bson.Document;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlType2;

/**
 * A field of a unit's field tree with its masking rule. Fields found in the source come from a
 * scan; fields added by hand ("added") are written into every masked document that lacks them.
 * A removed node keeps its parent and position, so it can be put back where it was.
 */
public class FieldNode {

	/** A field's rule with its value (REPLACE) and values (RANDOM). */
	public record Setting(MaskingRule rule, String value, List<String> values) {
	}

	private FieldNode parent;
	private SqlColumn column;
	private final List<FieldNode> children = new ArrayList<>();
	private FieldObserver observer;
	/**
	 * -1 while attached; removeChild stores the former index here.
	 */
	private int position = -1;
	private final boolean added;
	private MaskingRule rule;
	private String value = "";
	private LinkedHashSet<String> values = new LinkedHashSet<>();

	/** A field added by hand under the parent (not inserted yet); it takes a random value of its list. */
	public FieldNode(FieldNode parent, SqlColumn column) {
		this(parent, column, true);
	}

	protected FieldNode(FieldNode parent, SqlColumn column, boolean added) {
		this.parent = parent;
		this.column = column;
		this.added = added;
		this.rule = added ? MaskingRule.RANDOM : MaskingRule.KEEP;
		// A new node takes its parent's observer, so a whole tree shares one.
		this.observer = parent == null ? null : parent.observer;
	}

	/** Adds the scanned column and its sub-fields under the parent. */
	static FieldNode scanned(FieldNode parent, SqlColumn column) {
		FieldNode node = new FieldNode(parent, column, false);
		// Added to the list directly rather than through insertChild, so scanning fires no change.
		parent.children.add(node);
		for (SqlColumn child : column.getChildren()) {
			scanned(node, child);
		}
		return node;
	}

	public SqlColumn getColumn() {
		return column;
	}

	public FieldNode setColumn(SqlColumn column) {
		this.column = column;
		return this;
	}

	public String getName() {
		return column.getName();
	}

	/** The dotted path below the source, e.g. "address.city". */
	public String getPath() {
		// The root itself adds no segment: root, address, city gives address.city.
		if (parent == null) {
			return "";
		}
		String above = parent.getPath();
		return above.isEmpty() ? getName() : above + "." + getName();
	}

	public FieldNode getParent() {
		return parent;
	}

	public List<FieldNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public FieldNode getChild(String name) {
		for (FieldNode child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public boolean isAdded() {
		return added;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public void setObserver(FieldObserver observer) {
		this.observer = observer;
	}

	/** Sets the observer of this node and all below it. */
	void setObserverDeep(FieldObserver observer) {
		this.observer = observer;
		children.forEach(child -> child.setObserverDeep(observer));
	}

	// ---- rule

	public MaskingRule getRule() {
		return rule;
	}

	public String getValue() {
		return value;
	}

	public List<String> getValues() {
		return new ArrayList<>(values);
	}

	/** The values a RANDOM rule picks from; notify tells the observer at once. */
	public FieldNode setValues(LinkedHashSet<String> values, boolean notify) {
		// The given set is copied, so later changes to it do not reach this node.
		this.values = new LinkedHashSet<>(values);
		if (notify) {
			refresh();
		}
		return this;
	}

	public Setting getSetting() {
		return new Setting(rule, value, getValues());
	}

	public void applySetting(Setting setting) {
		rule = setting.rule();
		value = setting.value() == null ? "" : setting.value();
		values = new LinkedHashSet<>(setting.values());
		refresh();
	}

	/** Tells the observer that this field changed. */
	public FieldNode refresh() {
		if (observer != null) {
			observer.onFieldChanged(this);
		}
		return this;
	}

	public String describeRule() {
		switch (rule) {
		case REPLACE:
			return "Replace with \"" + value + "\"";
		case RANDOM:
			// An empty list is described as null, matching maskValue, which yields null then.
			return values.isEmpty() ? "Random (no values: null)" : "Random of " + String.join(", ", values);
		case KEEP:
			return "Keep";
		default:
			return rule.getDescription();
		}
	}

	// ---- tree changes

	/** Puts the child at the position (clamped; below 0 appends). */
	public void insertChild(FieldNode child, int position) {
		// With three children, -1 or 7 appends at index 3, and 0 puts the child first.
		int index = position < 0 || position > children.size() ? children.size() : position;
		children.add(index, child);
		// The child is re-parented, its remembered position is cleared and the observer is spread
		// over its subtree; the change is reported for this parent.
		child.parent = this;
		child.position = -1;
		child.setObserverDeep(observer);
		refresh();
	}

	/** Appends the child, or puts it first. */
	public void insertChild(FieldNode child, boolean append) {
		insertChild(child, append ? children.size() : 0);
	}

	public void removeChild(FieldNode child) {
		int index = children.indexOf(child);
		if (index < 0) {
			return;
		}
		children.remove(index);
		// Only this list forgets the child; its parent field still points here, which getPosition
		// relies on.
		child.position = index;
		refresh();
	}

	/** The index under the parent, or for a removed node the index it had. */
	public int getPosition() {
		// contains covers a removed node, whose parent no longer lists it.
		if (parent != null && parent.children.contains(this)) {
			return parent.children.indexOf(this);
		}
		return position;
	}

	/** A deep copy with the same rules, not attached to any parent. */
	public FieldNode copy() {
		return copyUnder(null);
	}

	FieldNode copyUnder(FieldNode newParent) {
		// Only a parentless SourceNode copy stays a SourceNode; every other node, including a
		// SourceNode copied under a parent, becomes a plain FieldNode with a fresh column of the
		// same name and type.
		FieldNode copy = newParent == null && this instanceof SourceNode ? new SourceNode(new SqlColumn(null, getName(), SqlType2.SOURCE))
				: new FieldNode(newParent, new SqlColumn(null, getName(), column.getType()), added);
		copy.rule = rule;
		copy.value = value;
		copy.values = new LinkedHashSet<>(values);
		for (FieldNode child : children) {
			copy.children.add(child.copyUnder(copy));
		}
		return copy;
	}

	// ---- saving

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", getName());
		map.put("rule", rule.name());
		map.put("value", value);
		map.put("values", getValues());
		// The column type is not saved, so readSettings rebuilds children as FIELD columns.
		map.put("added", added);
		List<Object> list = new ArrayList<>();
		children.forEach(child -> list.add(child.toMap()));
		map.put("children", list);
		return map;
	}

	void readSettings(Map<?, ?> map) {
		rule = MaskingRule.fromName(map.get("rule"));
		value = map.get("value") == null ? "" : String.valueOf(map.get("value"));
		values = new LinkedHashSet<>();
		if (map.get("values") instanceof List) {
			((List<?>) map.get("values")).forEach(v -> values.add(String.valueOf(v)));
		}
		if (map.get("children") instanceof List) {
			for (Object entry : (List<?>) map.get("children")) {
				Map<?, ?> childMap = (Map<?, ?>) entry;
				// Only an explicit true makes a child added; a missing flag reads as scanned.
				FieldNode child = new FieldNode(this, new SqlColumn(null, String.valueOf(childMap.get("name")), SqlType2.FIELD),
						Boolean.TRUE.equals(childMap.get("added")));
				children.add(child);
				child.readSettings(childMap);
			}
		}
	}

	// ---- masking

	/**
	 * The masked copy of a document (or sub-document) this node's children describe: each field
	 * with a node gets its rule, fields without a node are copied, added fields are set where the
	 * document lacks them.
	 */
	@SuppressWarnings("unchecked")
	public Document maskDocument(Map<String, Object> document, Random random) {
		Document masked = new Document();
		// Document order is kept; added fields missing from the document are appended after it.
		for (Map.Entry<String, Object> e : document.entrySet()) {
			FieldNode node = getChild(e.getKey());
			if (node == null) {
				masked.put(e.getKey(), e.getValue());
			} else if (node.rule != MaskingRule.REMOVE) {
				masked.put(e.getKey(), node.maskValue(e.getValue(), random));
			}
		}
		for (FieldNode child : children) {
			// An added field that the document already has was masked in the first loop by its
			// rule.
			if (child.added && child.rule != MaskingRule.REMOVE && !document.containsKey(child.getName())) {
				masked.put(child.getName(), child.maskValue(null, random));
			}
		}
		return masked;
	}

	@SuppressWarnings("unchecked")
	Object maskValue(Object original, Random random) {
		switch (rule) {
		case REPLACE:
			// REPLACE with "7" over an Integer 42 gives Integer 7.
			return typed(value, original);
		case RANDOM:
			if (values.isEmpty()) {
				return null;
			}
			List<String> list = new ArrayList<>(values);
			// Picks uniformly from the values in insertion order, converted to the original's
			// type.
			return typed(list.get(random.nextInt(list.size())), original);
		case MASK:
			// Any value, numbers included, is masked as its string form, so 123456 becomes
			// "**3456".
			return original == null ? null : mask(String.valueOf(original));
		case NULL:
			return null;
		default:
			// KEEP and any other rule fall through here: a sub-document, or each sub-document in
			// an array, is masked by this node's children; other array elements and leaf values
			// stay unchanged.
			if (original instanceof Map && !children.isEmpty()) {
				return maskDocument((Map<String, Object>) original, random);
			}
			if (original instanceof List && !children.isEmpty()) {
				List<Object> list2 = new ArrayList<>();
				for (Object element : (List<?>) original) {
					list2.add(element instanceof Map ? maskDocument((Map<String, Object>) element, random) : element);
				}
				return list2;
			}
			return original;
		}
	}

	/** The text as a value of the original's type where it reads as one, else the text. */
	static Object typed(String text, Object original) {
		try {
			if (original instanceof Integer) {
				return Integer.valueOf(text.trim());
			}
			if (original instanceof Long) {
				return Long.valueOf(text.trim());
			}
			if (original instanceof Double) {
				return Double.valueOf(text.trim());
			}
		} catch (NumberFormatException e) {
			// A number text that fails to parse, e.g. "abc" over a Long, comes back as the text
			// itself.
			return text;
		}
		// A boolean is kept only for "true" or "false" in any case; other types, such as dates or
		// strings, get the text.
		if (original instanceof Boolean && ("true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim()))) {
			return Boolean.valueOf(text.trim());
		}
		return text;
	}

	/** "4111222233334444" -> "************4444"; texts of 4 characters or fewer become all '*'. */
	static String mask(String text) {
		// Four characters are kept only when there are more than four: "12345" gives "*2345",
		// "abcd" gives "****", and "" stays empty.
		int keep = text.length() > 4 ? 4 : 0;
		return "*".repeat(text.length() - keep) + text.substring(text.length() - keep);
	}

	@Override
	public String toString() {
		return getName();
	}
}
