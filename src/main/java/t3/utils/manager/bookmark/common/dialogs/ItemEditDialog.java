/*
 * Opens BookmarkEditDialog for a saved query and returns the outcome the dialog reports. Any
 * bookmark that is not a QueryBookmark gives BOOKMARK_SELECTION_FAILURE without opening a dialog.
 */
package t3.utils.manager.bookmark.common.dialogs;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.store.Bookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.bookmark.manager.ui.edit.BookmarkEditDialog;
import t3.utils.bookmark.ui.SaveOutcome;

/** Quick edit of a saved query or folder: name, folder and text. */
public class ItemEditDialog {

	private final Shell shell;
	private final Bookmark bookmark;

	public ItemEditDialog(Shell shell, Bookmark bookmark) {
		this.shell = shell;
		this.bookmark = bookmark;
	}

	/** Opens the dialog and tells what became of the bookmark. */
	public SaveOutcome open() {
		if (!(bookmark instanceof QueryBookmark query))
			return SaveOutcome.BOOKMARK_SELECTION_FAILURE;
		// Passes false for both flags, unlike QueryEditDialog, which passes true for the first.
		BookmarkEditDialog dialog = new BookmarkEditDialog(shell, query, false, false);
		dialog.open();
		return dialog.getOutcome();
	}
}
