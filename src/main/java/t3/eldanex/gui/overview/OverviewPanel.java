package t3.eldanex.gui.overview;

/**
 * A tab content that shows an overview; the window finds it in a tab with Tab.findView.
 */
public interface OverviewPanel {
}
