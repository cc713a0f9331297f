/*
 * Saved form of a Query Manager tab, stored at version 1 under type "BookmarkTab". It carries the
 * controller's layout as a child state, and create rebuilds a BookmarkTab from a tab context.
 */
package t3.eldanex.gui.bookmark;

import java.util.Map;

import t3.utils.state.ShellEventListener;
import t3.utils.tabs.TabContext;
import t3.utils.state.TabState;

public class BookmarkTabState extends TabState {

    /**
     * Restores from a saved data map, which is passed unchanged to TabState.
     */
    public BookmarkTabState(Map data) {
        super(data);
    }

    public BookmarkTabState() {
    }

    /** Keeps the Query Manager pane's layout (its expanded folders) as a child state. */
    public void setController(BookmarkOverviewPane2 controller) {
        if (controller != null) {
            add(controller);
        }
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "BookmarkTab";
    }

    @Override
    public ShellEventListener create(TabContext context) {
        return createTab(context);
    }

    public BookmarkTab createTab(TabContext context) {
        return new BookmarkTab(this, context);
    }
}
