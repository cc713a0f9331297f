/*
 * A Tab carrying an owner object and a folder hook. The owner is only stored here, for whoever
 * restores tabs to read. The hook runs once for this area, at the moment it is set.
 */
package t3.utils.widgets.tabs;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.tabs.Tab;

/**
 * The main window's tab area. Its owner (the main window) is handed to tabs restored at start
 * as "appWindow".
 */
public class TabArea extends Tab {

	private Object owner;
	private Consumer<? super Tab> folderHook;

	public TabArea(Composite parent, int style) {
		super(parent, style);
	}

	/** A new area; the hook runs for it now (the window's menu, shell tracking ...). */
	public static TabArea create(Composite parent, Consumer<? super Tab> folderHook) {
		TabArea area = new TabArea(parent, SWT.NONE);
		area.setFolderHook(folderHook);
		return area;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public Consumer<? super Tab> getFolderHook() {
		return folderHook;
	}

	/** Sets the hook and runs it for this area. */
	public void setFolderHook(Consumer<? super Tab> hook) {
		folderHook = hook;
		// A null hook is stored and replaces the old one without running anything. Setting a hook
		// again runs it again.
		if (hook != null) {
			hook.accept(this);
		}
	}
}
