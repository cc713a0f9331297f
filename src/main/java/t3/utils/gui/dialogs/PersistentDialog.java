/*
 * Remembers a dialog's bounds in a DialogStore section named by the key. JFace reads that section
 * when sizing the dialog and writes to it when the dialog closes. close then asks DialogStore to
 * save. A default size applies only until a width has been remembered.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/** A dialog that opens with the size and place it had when last closed (kept under its key). */
public class PersistentDialog extends Dialog {
	private final String settingsKey;
	private final boolean resizable;
	/**
	 * Null until setDefaultSize is called, and then used only while the section holds no width.
	 */
	private Point defaultSize;

	public PersistentDialog(Shell parentShell, String settingsKey, boolean resizable) {
		super(parentShell);
		this.settingsKey = settingsKey;
		this.resizable = resizable;
	}

	@Override
	protected boolean isResizable() {
		return resizable;
	}

	/** The size to open with while no size is remembered. */
	public void setDefaultSize(int width, int height) {
		defaultSize = new Point(width, height);
	}

	public void setInitialSize(int width, int height) {
		setDefaultSize(width, height);
	}

	/**
	 * Example: with a default of 800x600 and an empty section, the dialog opens at 800x600; once a
	 * width is stored, JFace's remembered size wins.
	 */
	@Override
	protected Point getInitialSize() {
		// "DIALOG_WIDTH" is the key under which JFace keeps a remembered width
		if (defaultSize != null && getDialogBoundsSettings().get("DIALOG_WIDTH") == null) {
			return defaultSize;
		}
		return super.getInitialSize();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return DialogStore.section(settingsKey);
	}

	@Override
	public boolean close() {
		// super.close writes the bounds into the section first, so saving afterwards keeps the new
		// size and place; the save runs whether or not the dialog actually closed.
		boolean closed = super.close();
		DialogStore.save();
		return closed;
	}
}
