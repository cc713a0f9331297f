/*
 * Lets a view take keyboard focus steps first and pass them to the outer level once it has none
 * left.
 */
package t3.utils.gui;

/** A view that moves the keyboard focus through its own parts before handing it on. */
public interface FocusCycler {
	/** Back to the outer level. */
	void resetFocus();

	/** True when the view moved the focus itself; false hands it to the outer level. */
	boolean focusNext();

	boolean focusPrevious();
}
