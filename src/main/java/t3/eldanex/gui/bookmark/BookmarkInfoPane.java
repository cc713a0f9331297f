/*
 * Shows an item's details in a two-column grid of caption and value labels. A wrapping message
 * label sits above them and is used when there is nothing to show. Callers hand over the item with
 * setItem and then call refresh. showMessage clears the labels and also drops the held item, so a
 * later refresh shows the placeholder until a new item is set.
 */
package t3.eldanex.gui.bookmark;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;

/** The Query Manager's info pane: name, kind, folder, location and last change of the selected item. */
class BookmarkInfoPane extends Composite {

	/**
	 * An Instant carries no zone, so the system zone is attached to format its date and time
	 * fields.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneId.systemDefault());

	private final Label message;
	private final Label name;
	private final Label kind;
	private final Label folder;
	private final Label location;
	private final Label modified;
	private QueryBookmark item;

	BookmarkInfoPane(Composite parent) {
		super(parent, SWT.BORDER);
		GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).applyTo(this);
		message = new Label(this, SWT.WRAP);
		// The message spans both columns, so it sits above the caption and value rows.
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(message);
		name = row("Name:");
		kind = row("Type:");
		folder = row("Folder:");
		location = row("Location:");
		modified = row("Last modified:");
		showMessage("Info unavailable");
	}

	/**
	 * Adds a caption label and a value label that grows, which together fill one grid row; only
	 * the value label is returned for later updates.
	 */
	private Label row(String caption) {
		new Label(this, SWT.NONE).setText(caption);
		Label value = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(value);
		return value;
	}

	void setItem(QueryBookmark item) {
		this.item = item;
	}

	/** Shows the item's details. */
	void refresh() {
		if (item == null) {
			showMessage("Info unavailable");
			return;
		}
		message.setText("");
		name.setText(item.getName());
		kind.setText(item.isFolder() ? "Folder" : item.getKindName());
		// A null folder id means the item sits at the root. If the id is not found, the root's
		// name is shown instead.
		FolderBookmark parent = item.getFolderId() == null ? BookmarkStore.getRootFolder()
				: BookmarkTarget.QUERY_FOLDERS.findById(item.getFolderId());
		String path;
		try {
			path = parent == null ? BookmarkStore.getRootFolder().getName() : parent.getPath(BookmarkTarget.DEFAULT.getFolders());
		} catch (IllegalStateException e) {
			// getPath can fail with IllegalStateException; the folder's own name is shown then.
			path = parent.getName();
		}
		folder.setText(path);
		location.setText(item.getContext() == null || item.getContext().isLocal() ? "Local"
				: "Shared folder " + item.getContext().getSharedFolder().getName());
		modified.setText(item.getLastModified() == null ? "" : TIME.format(item.getLastModified()));
		// The label texts change length, so the layout is redone to resize them.
		layout(true, true);
	}

	void showMessage(String text) {
		item = null;
		message.setText(text);
		for (Label l : new Label[] { name, kind, folder, location, modified })
			l.setText("");
		layout(true, true);
	}
}
