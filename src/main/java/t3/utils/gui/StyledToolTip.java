/*
 * A JFace custom tooltip that renders a StyledString in a read-only StyledText using the system's
 * tooltip colours. The text can be swapped at any time, and a null or empty text suppresses the
 * tip.
 */
package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/** A tooltip showing styled text (several lines, parts in other colours) for a control. */
public class StyledToolTip extends ToolTip {
	private StyledString text;

	public StyledToolTip(Control control, StyledString text) {
		// NO_RECREATE keeps an open tip while the pointer moves within the control. false means
		// the tip appears on hover without manual activation, here after 500 ms.
		super(control, ToolTip.NO_RECREATE, false);
		this.text = text;
		setPopupDelay(500);
	}

	public void setText(StyledString text) {
		this.text = text;
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		// Returning false means no popup opens while the text is null or empty.
		return text != null && text.length() > 0 && super.shouldCreateToolTip(event);
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new FillLayout());
		StyledText label = new StyledText(area, SWT.READ_ONLY | SWT.MULTI);
		label.setMargins(4, 4, 4, 4);
		label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		label.setText(text.getString());
		// The ranges index the same string that was just set, so the colours line up with the
		// characters.
		label.setStyleRanges(text.getStyleRanges());
		return area;
	}
}
