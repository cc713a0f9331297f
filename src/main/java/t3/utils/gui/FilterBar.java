/*
 * A search bar that creates its columns from the options requested, sends every text or check-box
 * change to reapply, and shows the match count beside the field. Both public constructors reduce
 * their view to a single Search call, and only the FilterableView form keeps the view for keyboard
 * navigation. Hiding the bar clears the text, and the resulting modify event runs the search once
 * more with an empty filter.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A search field above a view: typing filters the view (through its {@link FilterHost} or
 * {@link FilterableView}); arrow keys move the view's selection; Escape or the close button hides
 * the bar and ends the filter. Optional check boxes: match case, exact match, in sub-folders.
 */
public class FilterBar extends Composite implements FilterSettings {

	/** The search call of either kind of view. */
	private interface Search {
		/**
		 * FilterHost.searchItems and FilterableView.applyFilter both fit this shape, so reapply
		 * needs no branch on the kind of view.
		 */
		int run(String text, boolean matchCase, boolean recursive);
	}

	private final Search search;
	/**
	 * Null when the bar is built from a FilterHost; the arrow and Enter keys then get no special
	 * handling.
	 */
	private final FilterableView view;
	private final Text text;
	private final Label status;
	private final Button matchCase;
	private final Button exact;
	private final Button recursive;

	public FilterBar(Composite parent, int style, FilterHost host, GridLayout layout, boolean caseOption,
			boolean exactOption, boolean recursiveOption, boolean closeButton) {
		this(parent, style, host::searchItems, null, layout, caseOption, exactOption, recursiveOption, closeButton);
	}

	public FilterBar(Composite parent, int style, FilterableView view, GridLayout layout, boolean caseOption,
			boolean exactOption, boolean recursiveOption, boolean closeButton) {
		this(parent, style, view::applyFilter, view, layout, caseOption, exactOption, recursiveOption, closeButton);
	}

	private FilterBar(Composite parent, int style, Search search, FilterableView view, GridLayout layout,
			boolean caseOption, boolean exactOption, boolean recursiveOption, boolean closeButton) {
		super(parent, style);
		this.search = search;
		this.view = view;
		// One column each for the text field and the status label, plus one per option chosen.
		// With match case and a close button that gives 4. The caller's layout object is changed
		// in place.
		int columns = 2 + (caseOption ? 1 : 0) + (exactOption ? 1 : 0) + (recursiveOption ? 1 : 0) + (closeButton ? 1 : 0);
		layout.numColumns = columns;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		text.setMessage("Filter");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every change reruns the search, including the one that empties the field.
		text.addModifyListener(e -> reapply());
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				close();
			} else if (view != null && (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP)) {
				// When the view moved its selection, doit is cleared so the key's normal action in
				// the field is cancelled. Otherwise the field handles the key as usual.
				e.doit = !view.moveSelection(e.keyCode == SWT.ARROW_DOWN ? 1 : -1);
			} else if (view != null && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
				view.selectFirst();
			}
		});

		// Options not asked for stay null, and checked treats null as unticked.
		matchCase = caseOption ? check("Match case") : null;
		exact = exactOption ? check("Exact") : null;
		recursive = recursiveOption ? check("Sub-folders") : null;

		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		if (closeButton) {
			Button close = new Button(this, SWT.PUSH | SWT.FLAT);
			close.setText("\u2715");
			close.setToolTipText("Close the filter");
			close.addListener(SWT.Selection, e -> close());
		}
	}

	private Button check(String label) {
		Button button = new Button(this, SWT.CHECK);
		button.setText(label);
		button.addListener(SWT.Selection, e -> reapply());
		return button;
	}

	private static boolean checked(Button button) {
		return button != null && button.getSelection();
	}

	/** Runs the search again with the current text. */
	public void reapply() {
		if (isDisposed()) {
			return;
		}
		String filter = getFilterText();
		// The second argument is true when either the case box or the exact box is ticked. The
		// third is true when the sub-folder box is ticked or was never created.
		int count = search.run(filter, checked(matchCase) || checked(exact), checked(recursive) || recursive == null);
		// An empty filter shows no count. Otherwise 1 gives "1 match" and 3 gives "3 matches".
		status.setText(filter.isEmpty() ? "" : count + (count == 1 ? " match" : " matches"));
		// Lays the bar out again so the status label can resize to fit the new count.
		layout(true);
	}

	public void refresh() {
		reapply();
	}

	@Override
	public String getFilterText() {
		return isDisposed() ? "" : text.getText();
	}

	@Override
	public boolean isFilterActive() {
		// A hidden bar never counts as active, whatever text it still holds.
		return isShown() && !getFilterText().isEmpty();
	}

	public boolean isActive() {
		return isFilterActive();
	}

	/** Shows or hides the bar (a hidden bar takes no room). */
	public void setShown(boolean shown, boolean fading) {
		Object data = getLayoutData();
		if (data instanceof GridData) {
			((GridData) data).exclude = !shown;
		}
		setVisible(shown);
		if (!shown && !getFilterText().isEmpty()) {
			// Emptying the field fires the modify listener, so reapply runs with an empty filter
			// and the filter ends.
			text.setText("");
		}
		relayout();
	}

	public boolean isShown() {
		return !isDisposed() && getVisible();
	}

	/** Opens or closes the bar; an open bar matches case when caseSensitive. */
	public void setOpen(boolean open, boolean caseSensitive) {
		if (matchCase != null) {
			// setSelection sends no Selection event, so ticking the box here does not rerun the
			// search by itself.
			matchCase.setSelection(caseSensitive);
		}
		setShown(open, false);
	}

	public boolean isOpen() {
		return isShown();
	}

	/** Hides the bar and ends the filter. */
	public void close() {
		setShown(false, false);
	}

	public void focusSearch() {
		text.setFocus();
		// Selecting the old text lets the next keystroke replace it.
		text.selectAll();
	}

	/** Lays out the parent again after showing or hiding. */
	public void relayout() {
		if (!getParent().isDisposed()) {
			// Both flags make every descendant recompute its layout, which is needed because
			// exclude changed the bar's share of the parent.
			getParent().layout(true, true);
		}
	}
}
