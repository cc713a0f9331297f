package t3.utils.bookmark.ui.dialog.editor;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.store.QueryBookmark;

/** A dialog that builds a query from its input. */
public interface QueryInputDialog {

	/** The query from the dialog's fields; throws when they are not valid. */
	QueryBookmark buildQuery() throws Exception;

	/** Adds the row with the query's name. */
	void createNameRow(Composite parent, String queryName);
}
