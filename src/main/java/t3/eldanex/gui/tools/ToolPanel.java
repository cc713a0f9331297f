package t3.eldanex.gui.tools;

/**
 * A tool's panel shown in a tab; the window finds it with Tab.findView.
 */
public interface ToolPanel {
}
