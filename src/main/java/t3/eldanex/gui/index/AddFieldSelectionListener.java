/*
 * Handles the Add Field(s) action of an index editor. It collects field paths from the parent
 * index tab's sampled schema, shows them in AddFieldsDialog, and adds every chosen field to the
 * fields tab with the one chosen index type. The tab is refreshed once, after all fields are
 * added.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.document.DocumentField;
import t3.utils.document.FieldType;

/**
 * "Add Field(s)...": offers the fields of the parent tab's sampled schema (sub-document fields as
 * dotted paths) and adds the chosen ones with the chosen index type.
 */
class AddFieldSelectionListener extends SelectionAdapter {
	/** The schema entry for all string fields (a wildcard text index). */
	static final String ALL_FIELDS = "$**";

	final IndexFieldsTab fieldsTab;

	AddFieldSelectionListener(IndexFieldsTab fieldsTab) {
		this.fieldsTab = fieldsTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		List<String> names = new ArrayList<>();
		collect(fieldsTab.parentIndexTab.getSchema(), "", names);
		AddFieldsDialog dialog = new AddFieldsDialog(fieldsTab.getShell(), names);
		// Cancel adds nothing.
		if (dialog.open() != Window.OK) {
			return;
		}
		for (String name : dialog.getFields()) {
			fieldsTab.addField(name, dialog.getFieldType());
		}
		fieldsTab.refreshTab();
	}

	/** Field paths below field, depth first; arrays are not entered. */
	static void collect(DocumentField field, String prefix, List<String> names) {
		for (Object o : field.getChildren()) {
			DocumentField child = (DocumentField) o;
			// The wildcard entry is added as $**, without the prefix, and is never entered.
			if (child.getType() == FieldType.ALL_TEXT_FIELDS) {
				names.add(ALL_FIELDS);
				continue;
			}
			String path = prefix + child.getName();
			names.add(path);
			// Recurses into composite fields with the path plus a dot. Example: address with child
			// city, plus an array tags, gives address, address.city and tags; the array's children
			// are not listed.
			if (child.isComposite() && child.getType() != FieldType.ARRAY) {
				collect(child, path + ".", names);
			}
		}
	}
}
