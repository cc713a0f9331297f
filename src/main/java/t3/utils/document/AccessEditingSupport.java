/*
 * Base for fields that hold child fields, kept as an ArrayList in the field's value. Adding a
 * child makes this field its parent and pushes this field's root (bth) through the child's whole
 * subtree. A name-sorted array is cached separately; every change clears it, and sortChildren
 * rebuilds it. Copies go through the newEmpty hook, which subclasses override so a copy keeps
 * their class.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A field that holds fields: a document, an object or an array. The children are kept in order
 * in the value (an ArrayList); {@link #sortChildren()} keeps a name-sorted view for display.
 */
public class AccessEditingSupport extends DocumentField {
	protected DocumentField[] sortedChildren;
	/**
	 * Orders children by name ignoring case, so "b", "A", "c" sort as A, b, c.
	 */
	protected Comparator<DocumentField> childComparator = Comparator.comparing(DocumentField::getName, String.CASE_INSENSITIVE_ORDER);

	public AccessEditingSupport(String name) {
		this(name, FieldType.DOCUMENT);
	}

	public AccessEditingSupport(String name, FieldType type) {
		super(name, type);
		value = new ArrayList<DocumentField>();
	}

	public AccessEditingSupport(DocumentField parent, String name, FieldType type) {
		super(parent, name, type);
		value = new ArrayList<DocumentField>();
		// A child created under a parent shares the parent's root from the start.
		if (parent != null) {
			bth = parent.getRoot();
		}
	}

	@SuppressWarnings("unchecked")
	private List<DocumentField> children() {
		// Any value that is not an ArrayList, including one stored through super.setValue, is
		// replaced by an empty list on the next access.
		if (!(value instanceof ArrayList)) {
			value = new ArrayList<DocumentField>();
		}
		return (List<DocumentField>) value;
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public List getChildren() {
		return children();
	}

	@Override
	public DocumentField getChild(String name) {
		// Linear search; when names repeat, the first child in list order wins.
		for (DocumentField child : children()) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** The value of the named child, or null. */
	public Object getChildValue(String name) {
		DocumentField child = getChild(name);
		return child == null ? null : child.getValue();
	}

	public void addChild(DocumentField child) {
		adopt(child);
		children().add(child);
		sortedChildren = null;
	}

	public void addChild(int index, DocumentField child) {
		adopt(child);
		children().add(index, child);
		sortedChildren = null;
	}

	/** Makes this field the child's parent and its root the child's (and its descendants') root. */
	private void adopt(DocumentField child) {
		child.setParent(this);
		setRootOf(child, bth);
	}

	private static void setRootOf(DocumentField field, RootDocument root) {
		field.bth = root;
		// Recurses, so a whole moved subtree reports the new root, not only the child.
		for (Object grandChild : field.getChildren()) {
			setRootOf((DocumentField) grandChild, root);
		}
	}

	public boolean removeChild(DocumentField child) {
		sortedChildren = null;
		return children().remove(child);
	}

	public boolean removeChildNamed(String name) {
		DocumentField child = getChild(name);
		return child != null && removeChild(child);
	}

	/** Takes a list of fields as the children (they are re-parented); other values are kept as they are. */
	@Override
	public void setValue(Object value) {
		if (value instanceof List) {
			List<DocumentField> list = new ArrayList<>();
			for (Object item : (List<?>) value) {
				// Every item must be a DocumentField or the cast throws; the children go into a
				// new list, so later changes to the caller's list do not reach this field.
				DocumentField child = (DocumentField) item;
				adopt(child);
				list.add(child);
			}
			this.value = list;
			sortedChildren = null;
		} else {
			super.setValue(value);
		}
	}

	/** Takes the value of another composite field (its list of fields) as this field's children. */
	public void setContent(Object content) {
		setValue(content);
	}

	/** The children sorted by name (case-insensitive). */
	protected void sortChildren() {
		sortedChildren = children().toArray(new DocumentField[0]);
		java.util.Arrays.sort(sortedChildren, childComparator);
	}

	@Override
	public int getDepth() {
		// An empty composite has depth 1; one holding only that empty composite has depth 2.
		int depth = 0;
		for (DocumentField child : children()) {
			depth = Math.max(depth, child.getDepth());
		}
		return depth + 1;
	}

	@Override
	public boolean isEmpty() {
		return children().isEmpty();
	}

	/** A copy of the same class with copies of the children. */
	@Override
	public DocumentField copy() {
		AccessEditingSupport copy = newEmpty();
		for (DocumentField child : children()) {
			// Going through addChild parents each child copy to the new field.
			copy.addChild(child.copy());
		}
		return copy;
	}

	/** An empty field of this class, name and type (for copies). */
	protected AccessEditingSupport newEmpty() {
		return new AccessEditingSupport(name, type);
	}
}
