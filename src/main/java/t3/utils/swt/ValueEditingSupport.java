/*
 * Adapts JFace EditingSupport to a read-only combo box of choices. getCellEditor asks the subclass
 * for the element's choices and keeps them in a field. getValue and setValue then translate
 * between that array and the combo's item index, so they rely on getCellEditor having run first
 * for the same element. Each hook has two names: the first set calls the second by default, so a
 * subclass overrides whichever set it prefers.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a cell by choosing one value from a drop-down list. Subclasses give the choices, the
 * current value, the label of a choice and what to do with the chosen value, by either set of
 * names: getChoices/getChoice/getChoiceLabel/applyChoice or
 * getElements/getElementValue/getLabel/setElementValue.
 */
public abstract class ValueEditingSupport extends EditingSupport {
	/**
	 * The choices of the element being edited, replaced on every getCellEditor call; combo indexes
	 * point into this array.
	 */
	private Object[] choices = new Object[0];
	/**
	 * Created on first use and then reused; only its items change from one element to the next.
	 */
	private ComboBoxCellEditor editor;

	protected ValueEditingSupport(ColumnViewer viewer) {
		super(viewer);
	}

	protected Object[] getChoices(Object element) {
		return getElements(element);
	}

	protected Object getChoice(Object element) {
		return getElementValue(element);
	}

	/** The label of one choice. */
	protected String getChoiceLabel(Object choice) {
		return getLabel(choice);
	}

	protected void applyChoice(Object element, Object value) {
		setElementValue(element, value);
	}

	protected Object[] getElements(Object element) {
		return new Object[0];
	}

	protected Object getElementValue(Object element) {
		return null;
	}

	protected String getLabel(Object choice) {
		return String.valueOf(choice);
	}

	/** Stores the chosen value; subclasses that name it applyChoice need not override this. */
	protected void setElementValue(Object element, Object value) {
		// Reached only when a subclass overrides neither applyChoice nor setElementValue.
		throw new UnsupportedOperationException("No way to store the chosen value");
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		choices = getChoices(element);
		String[] labels = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			labels[i] = getChoiceLabel(choices[i]);
		}
		if (editor == null) {
			// The cast needs the viewer's control to be a Composite, as SWT's Table and Tree are.
			editor = new ComboBoxCellEditor((Composite) getViewer().getControl(), labels, SWT.READ_ONLY);
		} else {
			editor.setItems(labels);
		}
		return editor;
	}

	@Override
	protected Object getValue(Object element) {
		Object current = getChoice(element);
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(current)) {
				// The combo works with Integer indexes, so the current value is returned as its
				// position in choices.
				return i;
			}
		}
		// A value not among the choices, or no value at all, shows the first entry.
		return 0;
	}

	@Override
	protected void setValue(Object element, Object value) {
		// A value that is not an Integer, or an index outside the choices such as -1, changes
		// nothing.
		int index = value instanceof Integer ? (Integer) value : -1;
		if (index >= 0 && index < choices.length) {
			applyChoice(element, choices[index]);
		}
	}
}
