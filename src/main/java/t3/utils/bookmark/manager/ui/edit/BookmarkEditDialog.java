/*
 * A JFace dialog that edits a copy of a QueryBookmark. On Save it asks the bookmark's store to
 * check the name and to replace the original with the copy. In name-only mode only the name field
 * is shown and the folder stays as it was; otherwise a folder combo is added, plus a text field
 * for non-folders. Delete removes the original through its store after a confirmation. Callers
 * read getOutcome and isDeleted after the dialog closes.
 */
package t3.utils.bookmark.manager.ui.edit;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.bookmark.ui.SaveOutcome;
import t3.utils.sharing.ResourceSharePayloadD;

/**
 * Edits a saved query (name, folder, text) or renames one. An empty name, or one already used by
 * another item of the kind in the folder, is refused. Optionally offers Delete.
 */
public class BookmarkEditDialog extends Dialog {

	private static final int DELETE_ID = IDialogConstants.CLIENT_ID + 1;

	private final QueryBookmark original;
	private final boolean nameOnly;
	private final boolean allowDelete;
	private final List<FolderBookmark> folders = new ArrayList<>();
	private Text nameText;
	private Combo folderCombo;
	private Text payloadText;
	/**
	 * The payload text as first shown; Save compares against it to tell whether the user changed
	 * the payload.
	 */
	private String shownPayload;
	private boolean deleted;
	/**
	 * Stays BOOKMARK_NOT_SAVED when the dialog is cancelled.
	 */
	private SaveOutcome outcome = SaveOutcome.BOOKMARK_NOT_SAVED;

	/** The editor of the manager dialog: name, folder, text, and Delete. */
	public BookmarkEditDialog(Shell shell, QueryBookmark bookmark) {
		this(shell, bookmark, false, true);
	}

	public BookmarkEditDialog(Shell shell, QueryBookmark bookmark, boolean nameOnly, boolean allowDelete) {
		super(shell);
		this.original = bookmark;
		this.nameOnly = nameOnly;
		this.allowDelete = allowDelete;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public boolean isDeleted() {
		return deleted;
	}

	/** What became of the bookmark once the dialog is closed. */
	public SaveOutcome getOutcome() {
		return outcome;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText((nameOnly ? "Rename " : "Edit ") + (original.isFolder() ? "folder" : original.getTypeName()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).applyTo(area);
		new Label(area, SWT.NONE).setText("Name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setText(original.getName());
		GridDataFactory.fillDefaults().grab(true, false).hint(360, SWT.DEFAULT).applyTo(nameText);
		if (!nameOnly) {
			new Label(area, SWT.NONE).setText("Folder:");
			folderCombo = new Combo(area, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(folderCombo);
			fillFolders();
			if (!original.isFolder()) {
				Label l = new Label(area, SWT.NONE);
				l.setText(original instanceof ResourceSharePayloadD ? "Query:" : "Text:");
				GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(l);
				payloadText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
				// A ResourceSharePayloadD shows its indented document instead of the raw payload,
				// so shownPayload, not the stored payload, is the baseline for detecting changes.
				shownPayload = original instanceof ResourceSharePayloadD d ? d.getIndentedDocument() : original.getPayload();
				payloadText.setText(shownPayload);
				GridDataFactory.fillDefaults().grab(true, true).hint(360, 180).applyTo(payloadText);
			}
		}
		nameText.selectAll();
		nameText.setFocus();
		return area;
	}

	private void fillFolders() {
		// A folder cannot be moved into itself or into one of its descendants, so its subtree is
		// left out of the choices.
		Set<UUID> excluded = original.isFolder() ? subtreeOf(original.getId()) : Set.of();
		List all = BookmarkTarget.DEFAULT.getFolders();
		for (Object o : all) {
			FolderBookmark f = (FolderBookmark) o;
			if (excluded.contains(f.getId()))
				continue;
			// folders is kept in the same order as the combo items, so okPressed can map a combo
			// index straight to a folder.
			folders.add(f);
			String path;
			try {
				path = f.getPath(all);
			} catch (IllegalStateException e) {
				path = f.getName();
			}
			folderCombo.add(path);
			// A bookmark without a folder id counts as being in the root folder, so the root entry
			// is preselected.
			UUID parent = original.getFolderId() == null ? BookmarkStore.ROOT_ID : original.getFolderId();
			if (Objects.equals(f.getId(), parent))
				folderCombo.select(folderCombo.getItemCount() - 1);
		}
		// When the current folder is not in the list, the first entry is selected.
		if (folderCombo.getSelectionIndex() < 0)
			folderCombo.select(0);
	}

	private static Set<UUID> subtreeOf(UUID folderId) {
		Set<UUID> ids = new java.util.HashSet<>();
		ids.add(folderId);
		BookmarkTarget.QUERY_FOLDERS.getSubItems(BookmarkTarget.QUERY_FOLDERS.findById(folderId)).forEach(f -> ids.add(f.getId()));
		return ids;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (allowDelete)
			createButton(parent, DELETE_ID, "&Delete", false);
		createButton(parent, IDialogConstants.OK_ID, "&Save", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId != DELETE_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), "Confirmation",
				"Are you sure you would like to delete \"" + original.getName() + "\"?"))
			return;
		// The dialog closes with OK even when the store reports that the delete failed; outcome
		// then stays BOOKMARK_NOT_SAVED.
		deleted = original.getStore().deleteItems(List.of(original));
		outcome = deleted ? SaveOutcome.BOOKMARK_DELETED : SaveOutcome.BOOKMARK_NOT_SAVED;
		setReturnCode(OK);
		close();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void okPressed() {
		String name = nameText.getText().trim();
		// In name-only mode there is no combo, and the folder stays unchanged.
		UUID folder = folderCombo == null ? original.getFolderId() : folders.get(folderCombo.getSelectionIndex()).getId();
		// checkName gets the bookmark's own id, so keeping the current name is not counted as a
		// clash with itself. A non-null result is the message shown to the user.
		String problem = original.getStore().checkName(name, folder, original.getId());
		if (problem != null) {
			MessageDialog.openError(getShell(), "Invalid name", problem);
			return;
		}
		// Changes go to a copy, so the original stays intact if a check below fails or the store
		// refuses the replacement.
		QueryBookmark edited = original.copy();
		edited.setContext(original.getContext());
		edited.setName(name);
		edited.setFolderId(folder);
		// The payload is replaced and parsed only when its text differs from what was shown, so an
		// unedited indented document is not stored in its reformatted form.
		if (payloadText != null && !payloadText.getText().equals(shownPayload)) {
			edited.setPayload(payloadText.getText());
			try {
				// Parsing the copy checks the new text; any runtime error keeps the dialog open
				// and shows its message.
				if (edited instanceof ResourceSharePayloadD d)
					d.parse();
				else if (edited instanceof ResourceSharePayloadB b)
					b.getPipeline();
			} catch (RuntimeException e) {
				MessageDialog.openError(getShell(), "Invalid query", "The query is not valid: " + e.getMessage());
				return;
			}
		}
		// When nothing changed, the dialog closes without touching the store or the modified time.
		if (edited.equals(original)) {
			outcome = SaveOutcome.BOOKMARK_SAVED_NO_CHANGES;
			super.okPressed();
			return;
		}
		edited.setLastModified(Instant.now());
		// On a failed replacement the dialog stays open, so the user can try again or cancel.
		outcome = original.getStore().replaceItem(original, edited);
		if (!outcome.isSaved()) {
			MessageDialog.openError(getShell(), "Not saved", "\"" + name + "\" could not be saved.");
			return;
		}
		super.okPressed();
	}
}
