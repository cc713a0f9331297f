/*
 * Implementations push their action state to the shell through updateActions.
 */
package t3.eldanex.gui.query.manager;

/** A view of saved queries that sets the shell's actions while it is shown. */
public interface QueryManagerView {

	void updateActions();
}
