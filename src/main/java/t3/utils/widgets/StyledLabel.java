/*
 * A StyledText set up as a label: read-only, single-line, with no caret and with its parent's
 * background, yet still selectable. setStyledText copies both the plain string and the style
 * ranges from a JFace StyledString.
 */
package t3.utils.widgets;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/** A read-only, borderless line of styled text that can be selected and copied. */
public class StyledLabel extends StyledText {

	public StyledLabel(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY | SWT.SINGLE);
		setEditable(false);
		setCaret(null);
		setBackground(parent.getBackground());
	}

	/** Shows the string with its styles. */
	public void setStyledText(StyledString text) {
		setText(text.getString());
		setStyleRanges(text.getStyleRanges());
	}
}
