/*
 * Builds a three-column form with a name field and a read-only combo of every query folder by
 * path. A button adds a folder under the selected one, and a list shows the items stored in the
 * chosen folder. The folders and shown lists mirror the combo and the list row for row, so a
 * widget index picks the matching object. okPressed checks the name, resolves clashes and records
 * the results, which the getters return; they stay null until OK succeeds.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.bookmark.ui.ManagerTab;

/**
 * Asks where to save a query: its name and folder (a new folder can be made here). The saved
 * queries of the same kind in the folder are listed; picking one, or typing its name, overwrites it
 * after a confirmation (the query then takes over its id). The caller stores the query.
 */
public class ShareResourceDialog extends Dialog {

	private final QueryBookmark bookmark;
	/**
	 * When true and the bookmark has a folder, the dialog starts in that folder; otherwise it
	 * starts at the root id.
	 */
	private final boolean viewed;
	private final List<FolderBookmark> folders = new ArrayList<>();
	private final List<QueryBookmark> shown = new ArrayList<>();
	private Text nameText;
	private Combo folderCombo;
	private org.eclipse.swt.widgets.List existingList;
	/**
	 * name, folder and selectedItem are only set in okPressed.
	 */
	private String name;
	private UUID folder;
	private QueryBookmark selectedItem;

	/** source: where the dialog is opened from (the tab kind). */
	public ShareResourceDialog(Shell shell, QueryBookmark bookmark, boolean viewed, ManagerTab source) {
		super(shell);
		this.bookmark = bookmark;
		this.viewed = viewed;
		// Resizable so the list of saved items can be made taller.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Save " + (bookmark == null ? "query" : bookmark.getTypeName()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(3).margins(10, 10).applyTo(area);
		new Label(area, SWT.NONE).setText("Name:");
		nameText = new Text(area, SWT.BORDER);
		// A missing bookmark or a blank name falls back to "New query".
		String initial = bookmark != null && !bookmark.getName().isBlank() ? bookmark.getName() : "New query";
		nameText.setText(initial);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).hint(320, SWT.DEFAULT).applyTo(nameText);
		new Label(area, SWT.NONE).setText("Folder:");
		folderCombo = new Combo(area, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(folderCombo);
		Button newFolder = new Button(area, SWT.PUSH);
		newFolder.setText("New folder...");
		newFolder.addListener(SWT.Selection, e -> createFolder());
		Label existing = new Label(area, SWT.NONE);
		existing.setText("Saved in this folder:");
		GridDataFactory.swtDefaults().span(3, 1).applyTo(existing);
		existingList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().span(3, 1).grab(true, true).hint(SWT.DEFAULT, 150).applyTo(existingList);
		// Picking a row only copies its name into the field; okPressed decides whether that name
		// overwrites an item.
		existingList.addListener(SWT.Selection, e -> {
			int i = existingList.getSelectionIndex();
			if (i >= 0)
				nameText.setText(shown.get(i).getName());
		});
		UUID start = viewed && bookmark != null && bookmark.getFolderId() != null ? bookmark.getFolderId() : BookmarkStore.ROOT_ID;
		// The combo listener is added after the first fill, and fillFolders fills the list itself,
		// so the list is filled once at start.
		fillFolders(start);
		folderCombo.addListener(SWT.Selection, e -> fillExisting());
		// The name is selected and focused so that typing replaces it.
		nameText.selectAll();
		nameText.setFocus();
		return area;
	}

	private void fillFolders(UUID select) {
		// The list and the combo are rebuilt together to keep their indexes aligned.
		folders.clear();
		folderCombo.removeAll();
		List all = BookmarkTarget.DEFAULT.getFolders();
		for (Object o : all) {
			FolderBookmark f = (FolderBookmark) o;
			folders.add(f);
			String path;
			try {
				path = f.getPath(all);
			} catch (IllegalStateException e) {
				path = f.getName();
			}
			folderCombo.add(path);
			if (Objects.equals(f.getId(), select))
				folderCombo.select(folders.size() - 1);
		}
		// When no folder has the wanted id, the first entry is selected.
		if (folderCombo.getSelectionIndex() < 0)
			folderCombo.select(0);
		fillExisting();
	}

	@SuppressWarnings("unchecked")
	private void fillExisting() {
		shown.clear();
		existingList.removeAll();
		// Without a bookmark there is no store to read, so the list stays empty.
		if (bookmark == null)
			return;
		FolderBookmark f = folders.get(folderCombo.getSelectionIndex());
		// Every child item the store returns for the folder is listed, and the raw list is cast
		// without a check.
		for (QueryBookmark q : (List<QueryBookmark>) bookmark.getStore().getChildItems(f)) {
			shown.add(q);
			existingList.add(q.getName());
		}
	}

	private void createFolder() {
		// With nothing selected, the first folder becomes the parent.
		FolderBookmark parent = folders.get(Math.max(0, folderCombo.getSelectionIndex()));
		// The validator returns an error text, which disables OK, or null. null as the last
		// argument means no id is excluded, since the folder does not exist yet.
		InputDialog dialog = new InputDialog(getShell(), "New folder", "Folder name:", "New folder",
				text -> BookmarkTarget.QUERY_FOLDERS.checkName(text, parent.getId(), null));
		if (dialog.open() != IDialogConstants.OK_ID)
			return;
		BookmarkFolder folder = new BookmarkFolder(dialog.getValue().trim());
		folder.setFolderId(parent.getId());
		// On success the combo is refilled with the new folder selected; on failure nothing
		// changes.
		if (BookmarkTarget.QUERY_FOLDERS.saveNew(folder))
			fillFolders(folder.getId());
	}

	@Override
	protected void okPressed() {
		String typed = nameText.getText().trim();
		if (typed.isEmpty()) {
			MessageDialog.openError(getShell(), "Invalid name", "Please enter a name.");
			// Returning without calling super.okPressed keeps the dialog open.
			return;
		}
		UUID folderId = folders.get(folderCombo.getSelectionIndex()).getId();
		QueryBookmark same = bookmark == null ? null : bookmark.getStore().findByName(typed, folderId);
		selectedItem = null;
		// A match that has the bookmark's own id is not a clash, so saving a query again under its
		// current name asks nothing. Declining the question leaves the dialog open.
		if (same != null && !Objects.equals(same.getId(), bookmark.getId())) {
			if (!MessageDialog.openQuestion(getShell(), "Name already in use", String.format(
					"A %s named \"%s\" already exists in this folder. Do you want to overwrite it?",
					bookmark.getTypeName(), typed)))
				return;
			selectedItem = same;
			bookmark.setId(same.getId());
		}
		name = typed;
		folder = folderId;
		super.okPressed();
	}

	public String getName() {
		return name;
	}

	/** The chosen folder's id. */
	public UUID getFolder() {
		return folder;
	}

	/**
	 * Same value as getFolder.
	 */
	public UUID getSelectedFolder() {
		return folder;
	}

	/** The saved query the user chose to overwrite, or null. */
	public QueryBookmark getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Same value as getSelectedItem.
	 */
	public QueryBookmark getSelectedTarget() {
		return selectedItem;
	}
}
