/*
 * A SashForm that passes the parent and style straight to SashForm and adds nothing of its own.
 */
package t3.utils.widgets;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/** A SashForm whose children share the space by weights (horizontal unless told otherwise). */
public class WeightedSashForm extends SashForm {

	public WeightedSashForm(Composite parent, int style) {
		super(parent, style);
	}
}
