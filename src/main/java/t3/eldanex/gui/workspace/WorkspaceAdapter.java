package t3.eldanex.gui.workspace;

/**
 * What a tab offers to the workspace; the window asks a tab for it with Tab.getAdapter.
 */
public interface WorkspaceAdapter {
}
