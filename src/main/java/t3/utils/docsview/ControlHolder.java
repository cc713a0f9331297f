/*
 * Gives access to the SWT control that shows a holder's content.
 */
package t3.utils.docsview;

import org.eclipse.swt.widgets.Control;

/** Something that shows its content in a control (a viewer). */
public interface ControlHolder {
	Control getControl();
}
