/*
 * A CTabItem of a TabDocument that owns its content control. Its dispose listener disposes the
 * control, except while moveTo hands the control over to a new tab. moveTo rebuilds the tab in
 * another folder with the same text, image and listeners, then disposes this one. Replacement
 * listeners get the old and new tab, and move listeners get the new tab and its folder. Both
 * listener lists are copy-on-write, so a listener may add listeners while it is being notified.
 */
package t3.utils.swt.tabs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * One tab of a {@link TabDocument}: its control is the tab's {@link TabContent}, which is
 * disposed with the tab.
 */
public class ClosableTab extends CTabItem {

	/**
	 * Called with (old tab, new tab) after a move; the lists are copied into the new tab so they
	 * survive repeated moves.
	 */
	private final List<BiConsumer<ClosableTab, ClosableTab>> replacementListeners = new CopyOnWriteArrayList<>();
	private final List<TabMoveListener> moveListeners = new CopyOnWriteArrayList<>();
	/**
	 * Set only by moveTo; it stops the dispose listener from destroying the control that now
	 * belongs to the new tab.
	 */
	private boolean keepControl;

	public ClosableTab(TabDocument parent, int style) {
		super(parent, style);
		init();
	}

	public ClosableTab(TabDocument parent, int style, int index) {
		super(parent, style, index);
		init();
	}

	private void init() {
		addDisposeListener(e -> {
			Control control = getControl();
			if (!keepControl && control != null && !control.isDisposed()) {
				control.dispose();
			}
		});
	}

	/**
	 * Without this override, CTabItem's own check would refuse subclassing with an exception.
	 */
	@Override
	protected void checkSubclass() {
		// subclassing CTabItem is intended here
	}

	/** Sets the tab's content; it must have been created in this tab's folder. */
	public void setControl(Object content) {
		// The cast throws when the content is not a Control; the overload taking a Control does
		// the actual work.
		setControl((Control) content);
	}

	/** The content shown, or null when the control is not a TabContent. */
	public TabContent<?> getContent() {
		Control control = getControl();
		return control instanceof TabContent ? (TabContent<?>) control : null;
	}

	public TabDocument getFolder() {
		return (TabDocument) getParent();
	}

	/** Selects the tab and gives its content the focus. */
	public void setActive(boolean active) {
		if (!active || isDisposed()) {
			return;
		}
		// Selecting through the parent folder also makes the content visible; focus is set only
		// after that.
		getParent().setSelection(this);
		Control control = getControl();
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}

	public void setTabInfo(TabInfo info) {
		// A null text becomes an empty string. A null image leaves the current image in place, so
		// an icon cannot be cleared this way.
		setText(info.getText() == null ? "" : info.getText());
		setToolTipText(info.getToolTip());
		if (info.getImage() != null) {
			setImage(info.getImage());
		}
	}

	public void setTitle(StyledString title) {
		setText(title.getString());
	}

	public void setStyledText(StyledString title) {
		setText(title.getString());
	}

	public void setStyledToolTipText(StyledString toolTip) {
		setToolTipText(toolTip.getString());
	}

	/** Lays the tab row out again after the title or image changed. */
	public void refresh() {
		if (!isDisposed()) {
			// Laying out with changed set to true makes the folder measure the tab widths again
			// after a title or image change.
			getParent().layout(true);
			getParent().redraw();
		}
	}

	/** Told (old tab, new tab) when the content moves to a new tab. */
	public void addReplacementListener(BiConsumer<ClosableTab, ClosableTab> listener) {
		replacementListeners.add(listener);
	}

	public void addMoveListener(TabMoveListener listener) {
		moveListeners.add(listener);
	}

	/**
	 * Moves the content into a new tab of the target folder at the index (-1: at the end); this
	 * tab is disposed. Returns the new tab.
	 */
	public ClosableTab moveTo(TabDocument target, int index) {
		// Indexes outside 0..count are placed at the end. With 3 tabs in the target, -1 or 5 gives
		// 3, and 1 gives 1.
		int position = index < 0 || index > target.getItemCount() ? target.getItemCount() : index;
		ClosableTab moved = new ClosableTab(target, getStyle(), position);
		moved.setText(getText());
		moved.setToolTipText(getToolTipText());
		moved.setImage(getImage());
		moved.setShowClose(getShowClose());
		Control control = getControl();
		// Has to be set before dispose() below, or the dispose listener would destroy the control
		// that is being moved.
		keepControl = true;
		setControl((Control) null);
		if (control != null && !control.isDisposed()) {
			// Only a control re-parented into the target folder can be shown by a tab of that
			// folder.
			control.setParent(target);
			moved.setControl(control);
		}
		moved.replacementListeners.addAll(replacementListeners);
		moved.moveListeners.addAll(moveListeners);
		// Disposing happens before listeners are told, so during the callbacks this tab is already
		// disposed.
		dispose();
		replacementListeners.forEach(listener -> listener.accept(this, moved));
		TabMoveEvent event = new TabMoveEvent(moved, target);
		// The source passed to move listeners is the new tab, not this disposed one.
		moveListeners.forEach(listener -> listener.tabMoved(moved, event));
		target.setSelection(moved);
		return moved;
	}
}
