package t3.eldanex.gui.editor;

/**
 * A tab content that is an editor; the window finds it in a tab with Tab.findView, enables the
 * editor actions for it, and closes it from the menu (TabFolder.close).
 */
public interface EditorView extends TabFolder {
}
