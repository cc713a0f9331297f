package t3.eldanex.gui.panels;

/**
 * A tab content made of panels; the window finds it in a tab with Tab.findView.
 */
public interface PanelView {
}
