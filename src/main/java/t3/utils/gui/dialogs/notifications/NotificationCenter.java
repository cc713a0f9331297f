/*
 * Builds each notification as a tool shell over a parent and keeps the open ones in a list. The
 * popups are laid out upwards from the parent's bottom right corner, the oldest lowest. post picks
 * the parent from the display, while show and its aliases take one; both end in popup. Closing a
 * popup, by its close link, its action or the timer for non-sticky ones, disposes it. Its dispose
 * listener then drops it from the list and restacks the rest. The list is unsynchronised, so every
 * call must come from the UI thread.
 */
package t3.utils.gui.dialogs.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Shows notifications as small popups stacked at the bottom right of the main window; a popup
 * closes by itself after a few seconds unless it is sticky. Call on the UI thread.
 */
public final class NotificationCenter {
	public static final NotificationCenter INSTANCE = new NotificationCenter();
	/**
	 * Popup width in pixels. The message wraps at WIDTH - 30 = 310, which leaves room for the
	 * colour bar and the margins.
	 */
	private static final int WIDTH = 340;
	private static final int GAP = 8;
	/**
	 * How long a non-sticky popup stays, in milliseconds.
	 */
	private static final int SHOW_MS = 6000;

	/**
	 * Open popups in creation order; arrange stacks them in this order, the first at the bottom.
	 */
	private final List<Shell> open = new ArrayList<>();

	private NotificationCenter() {
	}

	/** Shows the notification over the active (else the first) shell of the display. */
	public void post(NotificationRecord record) {
		// On the UI thread, getCurrent gives that thread's display; on any other thread the
		// default display is used.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Shell parent = display.getActiveShell();
		if (parent == null && display.getShells().length > 0) {
			parent = display.getShells()[0];
		}
		// With no shell at all, the notification is only logged.
		if (parent == null) {
			Logger.info("{}: {}", record.getTitle(), record.getMessage());
			return;
		}
		popup(parent, record);
	}

	/** A short message of that level over the shell. */
	public void show(Shell parent, NotificationLevel level, String message) {
		popup(parent, new NotificationRecord(level, level.getTitle(), message));
	}

	/**
	 * Same as show.
	 */
	public void showMessage(Shell parent, NotificationLevel level, String message) {
		show(parent, level, message);
	}

	/**
	 * Same as show.
	 */
	public void notify(Shell parent, NotificationLevel level, String message) {
		show(parent, level, message);
	}

	private void popup(Shell parent, NotificationRecord record) {
		if (parent == null || parent.isDisposed()) {
			return;
		}
		// NO_FOCUS keeps the popup from taking focus from the window in use, and ON_TOP keeps it
		// above that window.
		Shell popup = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		popup.setLayout(layout);

		// A 5-pixel-wide label filled with the level's colour forms the side bar in the first
		// column; the body takes the rest.
		Label bar = new Label(popup, SWT.NONE);
		bar.setBackground(new Color(popup.getDisplay(), record.getLevel().getColor()));
		GridData barData = new GridData(SWT.FILL, SWT.FILL, false, true);
		barData.widthHint = 5;
		bar.setLayoutData(barData);

		Composite body = new Composite(popup, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label title = new Label(body, SWT.NONE);
		title.setText(record.getTitle() == null ? "" : record.getTitle());
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Link close = new Link(body, SWT.NONE);
		// A cross character shown as a link; selecting it closes the popup.
		close.setText("<a>\u2715</a>");
		close.addListener(SWT.Selection, e -> popup.close());

		Label message = new Label(body, SWT.WRAP);
		message.setText(record.getMessage() == null ? "" : record.getMessage());
		GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		messageData.widthHint = WIDTH - 30;
		message.setLayoutData(messageData);

		// The action link appears only when an action is set, right-aligned under the message. It
		// closes the popup before running the action, so the action runs after the popup is gone.
		if (record.getAction() != null) {
			Link action = new Link(body, SWT.NONE);
			action.setText("<a>" + record.getActionLabel() + "</a>");
			action.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
			action.addListener(SWT.Selection, e -> {
				popup.close();
				record.getAction().run();
			});
		}

		// Fixes the width at 340 and lets the layout compute the height from the wrapped message.
		Point size = popup.computeSize(WIDTH, SWT.DEFAULT);
		popup.setSize(size);
		// Added before arrange, so the new popup takes the top slot above the ones already open.
		open.add(popup);
		// Every way of closing disposes the shell, so this one listener keeps the list and the
		// stack in step.
		popup.addDisposeListener(e -> {
			open.remove(popup);
			arrange(parent);
		});
		arrange(parent);
		popup.setVisible(true);
		// Sticky popups stay until closed by hand or through their action. The timer checks for
		// disposal because the user may have closed the popup first.
		if (!record.isSticky()) {
			popup.getDisplay().timerExec(SHOW_MS, () -> {
				if (!popup.isDisposed()) {
					popup.close();
				}
			});
		}
	}

	/** Stacks the open popups upwards from the bottom right corner of the parent. */
	private void arrange(Shell parent) {
		if (parent.isDisposed()) {
			return;
		}
		Rectangle area = parent.getBounds();
		// Example: a parent at y 100 with height 800 starts bottom at 892. An 80-high popup goes
		// to y 812, and bottom drops to 804 for the next one. Each popup's right edge sits GAP
		// pixels in from the parent's right edge.
		int bottom = area.y + area.height - GAP;
		for (Shell popup : open) {
			if (popup.isDisposed()) {
				continue;
			}
			Point size = popup.getSize();
			bottom -= size.y;
			popup.setLocation(area.x + area.width - size.x - GAP, bottom);
			bottom -= GAP;
		}
	}
}
