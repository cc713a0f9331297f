package t3.eldanex.gui.tools;

/**
 * A tool's view shown in a tab; the window finds it with Tab.findView.
 */
public interface ToolView {
}
