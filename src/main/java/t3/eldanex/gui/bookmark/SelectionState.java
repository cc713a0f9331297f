/*
 * Snapshot of the tree's selection taken once in the constructor; later selection changes do not
 * update it. The eligible flag gates singleSelection and anySelection only, while the remaining
 * flags are always computed from the selected items.
 */
package t3.eldanex.gui.bookmark;

import java.util.Arrays;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.ResourceNode;
import t3.utils.ArrayUtils;

/** Helper class for determining eligible selections. */
public class SelectionState {
    final public boolean singleSelection;
    final public boolean anySelection;
    final public boolean anyEligible;
    final public boolean allEligible;
    final public boolean containsRoot;
    final BookmarkOverviewPane2 owner;

    SelectionState(final BookmarkOverviewPane2 owner, boolean eligible) {
        // Cache the state of selection
        this.owner = owner;
        final Tree t = owner.tree;
        boolean any = false, eligibleAny = false, root = false, eligibleAll = false;
        singleSelection = eligible && t.getSelectionCount() == 1;
        anySelection = eligible && t.getSelectionCount() >= 1;
        final TreeItem[] selection = t.getSelection();
        if (!ArrayUtils.isEmpty(selection)) {
            // Counts selected ResourceNodes whose loaded content is a folder. For example, 3 items
            // with 2 folder nodes give anyEligible true and allEligible false.
            final long n = Arrays.stream(selection)
                    .map(Widget::getData).filter(ResourceNode.class::isInstance)
                    .map(ResourceNode.class::cast)
                    .filter(sn -> sn.loadContent().isFolder()).count();
            // containsRoot is true when any selected item's data is an ExplorerNode.
            any = Arrays.stream(selection)
                    .map(Widget::getData).anyMatch(ExplorerNode.class::isInstance);
            eligibleAny = n > 0;
            eligibleAll = n == selection.length;
            root = any;
        }
        anyEligible = eligibleAny;
        containsRoot = root;
        allEligible = eligibleAll;
    }

}
