package t3.eldanex.gui.modules;

/**
 * A tab content that shows a module (a group of tools); the window finds it in a tab with Tab.findView.
 */
public interface ModuleView {
}
