/*
 * Single-method contract for tab contents that update the window's actions themselves.
 */
package t3.eldanex.gui.histogram;

/** A tab content showing a histogram; the window lets it set the shell's actions when shown. */
public interface HistogramView {
	void updateActions();
}
