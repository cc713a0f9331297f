/*
 * validateDrop accepts only text transfers over tree nodes. performDrop hands the dropped text and
 * the target node to moveInto. moveInto moves each listed item through the store and then asks the
 * pane to select what moved. The return value tells the drop whether anything moved.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.pmw.tinylog.Logger;

import app.explorer.resources.TreeNode;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.bookmark.ui.SaveOutcome;

/**
 * Drop side of the Query Manager's drag and drop: the dragged saved queries and folders (their
 * ids, as DragTextSource writes them) move into the folder under the pointer. A folder never moves
 * into itself or below itself; a name already used in the target folder gets " (n)" appended.
 */
class TreeDropTarget extends ViewerDropAdapter {

	private final BookmarkOverviewPane2 owner;

	TreeDropTarget(BookmarkOverviewPane2 owner, TreeViewer viewer) {
		super(viewer);
		this.owner = owner;
		setFeedbackEnabled(false);
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData type) {
		return target instanceof TreeNode && TextTransfer.getInstance().isSupportedType(type);
	}

	@Override
	public boolean performDrop(Object data) {
		if (!(data instanceof String text) || !(getCurrentTarget() instanceof TreeNode node))
			return false;
		return moveInto(text, node);
	}

	/** Moves the bookmarks whose ids the text lists ("id_id_...") into the folder of the node. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	boolean moveInto(String text, TreeNode node) {
		BookmarkFolder target = BookmarkStore.folderOf(node);
		// Drops into a folder whose context is not local are refused.
		if (target == null || (target.getContext() != null && !target.getContext().isLocal()))
			return false;
		List<QueryBookmark> moved = new ArrayList<>();
		// Parts that are not valid UUIDs are skipped, as are unknown ids, items already in the
		// target and the target itself.
		for (String part : text.split("_")) {
			QueryBookmark b;
			try {
				b = BookmarkTarget.DEFAULT.findById(UUID.fromString(part.trim()));
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (b == null || Objects.equals(b.getFolderId(), target.getId()) || Objects.equals(b.getId(), target.getId()))
				continue;
			// A folder may not go into one of its own sub folders.
			if (b instanceof BookmarkFolder folder
					&& BookmarkTarget.QUERY_FOLDERS.getSubItems(folder).stream().anyMatch(f -> f.getId().equals(target.getId())))
				continue;
			QueryBookmark copy = b.copy();
			copy.setContext(b.getContext());
			copy.setFolderId(target.getId());
			String name = b.getName();
			// Each try starts again from the original name: if "Q" and "Q (1)" are taken, the loop
			// ends on "Q (2)". Passing the item's own id keeps it from clashing with itself.
			for (int i = 1; b.getStore().checkName(name, target.getId(), b.getId()) != null; i++)
				name = b.getName() + " (" + i + ")";
			copy.setName(name);
			// The move replaces the item with a copy that carries the new folder id and name; a
			// failed save is logged and skipped.
			SaveOutcome outcome = ((BookmarkStore) b.getStore()).replaceItem(b, copy);
			if (outcome.isSaved())
				moved.add(copy);
			else
				Logger.warn("Could not move {}", b.getName());
		}
		if (!moved.isEmpty())
			owner.selectItems(moved);
		// True only when at least one item moved.
		return !moved.isEmpty();
	}
}
