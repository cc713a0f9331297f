/*
 * A display-only grouping node of type OBJECT; getFieldsOfType walks depth-first into nested
 * groups but not into other composites.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/** Fields shown together under one heading (not a document of the data). */
public class GroupField extends AccessEditingSupport {

	public GroupField(String name) {
		super(name, FieldType.OBJECT);
	}

	/** The fields of that type in this group and in groups inside it. */
	public List<DocumentField> getFieldsOfType(FieldType type) {
		List<DocumentField> found = new ArrayList<>();
		for (Object child : getChildren()) {
			DocumentField field = (DocumentField) child;
			// A nested group is itself of type OBJECT, so asking for OBJECT returns the groups as
			// well as their matching contents.
			if (field.getType() == type) {
				found.add(field);
			}
			if (field instanceof GroupField) {
				found.addAll(((GroupField) field).getFieldsOfType(type));
			}
		}
		return found;
	}

	@Override
	protected AccessEditingSupport newEmpty() {
		return new GroupField(name);
	}
}
