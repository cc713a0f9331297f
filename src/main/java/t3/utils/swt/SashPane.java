/*
 * Subclasses SashForm with the same constructor and no added behaviour, so sizing follows
 * SashForm's weights.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/** A split pane: its children side by side (SWT.HORIZONTAL) or stacked (SWT.VERTICAL), sized by weights. */
public class SashPane extends SashForm {

	public SashPane(Composite parent, int style) {
		super(parent, style);
	}
}
