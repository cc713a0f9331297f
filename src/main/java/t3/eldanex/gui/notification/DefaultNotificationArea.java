/*
 * Keeps a map from notification id to its row composite in insertion order, so rows stack in the
 * order they were first shown. show replaces any row with the same id and builds the text, link
 * and close button. refresh then hides the area, and excludes it from the parent's grid, whenever
 * the map is empty. The close button removes its row before it tells the dismiss listener.
 */
package t3.eldanex.gui.notification;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

/**
 * A row per notification (text, optional link, a close button), in the parent's grid layout.
 * The area takes no space while it is empty. Closing a row calls the dismiss listener with its id.
 */
public class DefaultNotificationArea extends Composite implements NotificationArea {
	private final Map<UUID, Composite> rows = new LinkedHashMap<>();
	/**
	 * A no-op default, so the close handler can call it before any listener is set.
	 */
	private Consumer<UUID> onDismiss = id -> { };

	public DefaultNotificationArea(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 2;
		layout.verticalSpacing = 2;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Runs with the map still empty, so the area starts hidden and takes no space.
		refresh();
	}

	public void setDismissListener(Consumer<UUID> onDismiss) {
		this.onDismiss = onDismiss;
	}

	@Override
	public void show(UUID id, String text, String link) {
		if (isDisposed()) {
			return;
		}
		// Same id replaces: the old row is disposed first, so at most one row exists per id.
		remove(id);
		Composite row = new Composite(this, SWT.BORDER);
		row.setLayout(new GridLayout(2, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Link label = new Link(row, SWT.WRAP);
		label.setText(link == null ? escape(text) : escape(text) + "  <a href=\"" + link + "\">More...</a>");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Clicking the link opens its href with the platform's default program.
		label.addListener(SWT.Selection, e -> Program.launch(e.text));
		Button close = new Button(row, SWT.PUSH | SWT.FLAT);
		close.setText("X");
		close.setToolTipText("Dismiss");
		close.addListener(SWT.Selection, e -> {
			remove(id);
			onDismiss.accept(id);
		});
		rows.put(id, row);
		refresh();
	}

	private static String escape(String text) {
		// A Link treats '&' as a mnemonic.
		return text == null ? "" : text.replace("&", "&&");
	}

	@Override
	public void remove(UUID id) {
		Composite row = rows.remove(id);
		if (row != null && !row.isDisposed()) {
			row.dispose();
			refresh();
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public void refresh() {
		if (isDisposed()) {
			return;
		}
		GridData data = (GridData) getLayoutData();
		boolean empty = rows.isEmpty();
		data.exclude = empty;
		setVisible(!empty);
		Control parent = getParent();
		// The parent is laid out too, so its other children move into, or out of, the space this
		// area gives up.
		layout(true, true);
		if (parent instanceof Composite) {
			((Composite) parent).layout(true, true);
		}
	}
}
