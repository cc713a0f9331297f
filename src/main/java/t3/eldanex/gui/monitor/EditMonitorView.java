/*
 * Implementations push their action state to the shell through updateActions.
 */
package t3.eldanex.gui.monitor;

/** A tab content editing a monitor; the window lets it set the shell's actions when shown. */
public interface EditMonitorView {
	void updateActions();
}
