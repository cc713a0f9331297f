/*
 * Builds the strip of two links shown under an editor: a hint on the left and a tutorial link on
 * the right. Callers set the texts and attach the listeners. setHintText also keeps the plain text
 * on the hint link, so HintsRefresher can rebuild the label with an on/off suffix.
 */
package t3.eldanex.gui.hints;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * The bar below an editor: a hint link (e.g. the auto-suggest toggle) and a tutorial link.
 */
public class HintsToolbar extends Composite {

	/** Key of the hint text kept on the hint label (HintsRefresher reads it). */
	public static final String HINT_TEXT = "hintText";

	private final Link hint;
	private final Link tutorial;

	/**
	 * @param parent the composite below the editor
	 * @param editor the editor the hints are about
	 * @param spacing horizontal space between the links
	 */
	public HintsToolbar(Composite parent, Control editor, int spacing) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 2;
		layout.horizontalSpacing = spacing;
		setLayout(layout);
		// Spans the full width at the bottom of the parent's grid and does not grow vertically.
		setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		hint = new Link(this, SWT.NONE);
		// The hint grabs the spare width, which pushes the tutorial link to the right edge.
		hint.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		tutorial = new Link(this, SWT.NONE);
		tutorial.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		if (editor != null) {
			// Places the toolbar right after the editor in the parent's child order, so it sits
			// below the editor in the layout; both must share that parent.
			moveBelow(editor);
		}
	}

	public void setHintText(String text) {
		// The plain text is kept apart from the displayed text, which gains link markup here and
		// may gain a suffix later.
		hint.setData(HINT_TEXT, text);
		hint.setText("<a>" + text + "</a>");
		// Relayout because the link's preferred width changes with its text.
		layout(true);
	}

	public Link getHintLabel() {
		return hint;
	}

	public void addHintListener(int eventType, Listener listener) {
		hint.addListener(eventType, listener);
	}

	public void setTutorialText(String text) {
		tutorial.setText("<a>" + text + "</a>");
		layout(true);
	}

	public void addTutorialListener(int eventType, Listener listener) {
		tutorial.addListener(eventType, listener);
	}
}
