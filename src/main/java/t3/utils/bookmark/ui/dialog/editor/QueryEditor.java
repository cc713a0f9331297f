/*
 * Declares the page contract for the query dialog, where each kind of query builds its own object
 * from its widgets, and gives pages shared helpers that add labelled fields to a two-column grid.
 */
package t3.utils.bookmark.ui.dialog.editor;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.gui.TextInput;

/** One page of the "Add new query" dialog: it builds a query of its kind from its fields. */
public interface QueryEditor {

	/** A new query (not yet named or stored); throws when the fields do not make a valid query. */
	QueryBookmark createQuery() throws Exception;

	/** The trimmed name typed in the field; an empty name is refused. */
	default String getQueryName(TextInput nameField) {
		// A missing field counts as an empty name, and whitespace such as "  " trims to empty, so
		// both are refused with IllegalArgumentException.
		String name = nameField == null ? "" : nameField.getText().trim();
		if (name.isEmpty())
			throw new IllegalArgumentException("The query name is empty.");
		return name;
	}

	/** A label over the full width, then a multi-line text field that grabs the space. */
	static Text textArea(Composite page, String label, String text, int height) {
		Label l = new Label(page, SWT.NONE);
		l.setText(label);
		// GridDataFactory sets GridData, so the page must use a GridLayout; spanning two columns
		// puts the label on its own row above the area.
		GridDataFactory.swtDefaults().span(2, 1).applyTo(l);
		Text t = new Text(page, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// SWT's setText rejects null, hence the empty-string fallback here and in textField.
		t.setText(text == null ? "" : text);
		// The height is only a size hint in pixels; grabbing both ways lets the area take any
		// extra space on the page.
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).hint(SWT.DEFAULT, height).applyTo(t);
		return t;
	}

	/** A label and a one-line text field. */
	static Text textField(Composite page, String label, String text) {
		// Label and field take one column each, so they share a row in the two-column grid.
		new Label(page, SWT.NONE).setText(label);
		Text t = new Text(page, SWT.BORDER);
		t.setText(text == null ? "" : text);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(t);
		return t;
	}
}
