/*
 * Supplies the cell editor for one column of the fields viewer. The name variant reads and writes
 * DocumentField names directly. The type variant maps the field's value to an IndexFieldType
 * ordinal for the combo and passes the chosen description to the caller's handler, which decides
 * how the field changes. Either way, the row is redrawn after an edit, and editing is refused
 * while the table is disabled.
 */
package t3.eldanex.gui.index.editing;

import java.util.Arrays;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.document.DocumentField;

/**
 * In-place editing of the index fields table. Without a type handler a cell edits the field's
 * name (a text editor); with one, it picks the index type from a drop-down and passes the chosen
 * description to the handler.
 */
public class CellEditingSupport extends EditingSupport {

	/**
	 * The combo items are the descriptions in enum order, so an item index equals the type's
	 * ordinal.
	 */
	private static final String[] TYPES = Arrays.stream(IndexFieldType.values())
		.map(IndexFieldType::getDescription).toArray(String[]::new);

	private final TableViewer viewer;
	private final BiConsumer<DocumentField, String> typeHandler;
	/**
	 * A single editor instance serves every row of the column.
	 */
	private final CellEditor editor;

	/** Edits the field name. */
	public CellEditingSupport(TableViewer viewer) {
		this(viewer, null);
	}

	/** Edits the index type; typeHandler gets the field and the chosen type's description. */
	public CellEditingSupport(TableViewer viewer, BiConsumer<DocumentField, String> typeHandler) {
		super(viewer);
		this.viewer = viewer;
		this.typeHandler = typeHandler;
		this.editor = typeHandler == null ? new TextCellEditor(viewer.getTable())
			: new ComboBoxCellEditor(viewer.getTable(), TYPES, SWT.READ_ONLY);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof DocumentField && viewer.getTable().isEnabled();
	}

	@Override
	protected Object getValue(Object element) {
		DocumentField field = (DocumentField) element;
		if (typeHandler == null) {
			return field.getName();
		}
		IndexFieldType type = IndexFieldType.fromValue(field.getValue());
		// A value that matches no type shows the first item, Ascending.
		return type == null ? 0 : type.ordinal();
	}

	@Override
	protected void setValue(Object element, Object value) {
		DocumentField field = (DocumentField) element;
		if (typeHandler == null) {
			// A null, empty or blank name is ignored and the old name kept; otherwise surrounding
			// spaces are trimmed.
			String name = value == null ? "" : value.toString().trim();
			if (!name.isEmpty()) {
				field.setName(name);
			}
		} else if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < TYPES.length) {
			typeHandler.accept(field, TYPES[(Integer) value]);
		}
		// Null properties redraw the whole row.
		viewer.update(element, null);
	}
}
