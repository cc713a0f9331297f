/*
 * A plain Composite used as tab content without a connection. isModified reports no unsaved
 * changes unless a subclass overrides it.
 */
package t3.utils.widgets.tabs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.tabs.TabContent;

/** A tab content not bound to a connection (the Query Manager ...). */
public abstract class BaseTabComposite extends Composite implements TabContent<Object> {

	protected BaseTabComposite(Composite parent, int style) {
		super(parent, style);
	}

	/** Whether the content holds changes not saved yet. */
	public boolean isModified() {
		return false;
	}
}
