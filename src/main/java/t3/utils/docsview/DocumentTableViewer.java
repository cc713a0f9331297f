/*
 * A table viewer that also serves as a control holder and keeps a focus-cell manager handed to it
 * after construction.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/** A table viewer of document fields (one row per field), editable cell by cell. */
public class DocumentTableViewer extends TableViewer implements ControlHolder {
	/**
	 * Null until attachFocusCellManager is called.
	 */
	private TableViewerFocusCellManager focusCellManager;

	public DocumentTableViewer(Table table) {
		super(table);
	}

	/** Keeps the manager of the focused cell (editors ask it where to open). */
	public void attachFocusCellManager(TableViewerFocusCellManager manager) {
		this.focusCellManager = manager;
	}
}
