/*
 * Pane descriptor for the bookmark overview: it reports type "BookmarkOverviewPane" and order 1,
 * and newPane goes through createPane, which builds a BookmarkOverviewPane2 bound to this
 * descriptor and the given context.
 */
package t3.eldanex.gui.bookmark;

import java.util.Map;

import t3.utils.panes.Pane;
import t3.utils.panes.PaneContext;
import t3.utils.panes.PaneDescriptor;

/** Pane type of the bookmark overview. */
public class BookmarkOverviewPane extends PaneDescriptor {

    public BookmarkOverviewPane() {
        super();
    }

    public BookmarkOverviewPane(Map parameterMap) {
        super(parameterMap);
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getType() {
        return "BookmarkOverviewPane";
    }

    public BookmarkOverviewPane2 createPane(PaneContext fs) {
        return new BookmarkOverviewPane2(this, fs);
    }

    @Override
    public Pane newPane(PaneContext fs) {
        return createPane(fs);
    }
}
