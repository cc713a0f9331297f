/*
 * Groups static SWT helpers: disposal and visibility checks, ways to run code on the UI thread,
 * dpi scaling, small widget builders, tab lookup and painting. The thread helpers share one
 * pattern. They find a Display and run the task directly when the caller is already on its thread.
 * Otherwise they queue it with asyncExec or block on syncExec. Widget-bound variants check
 * disposal before queueing and again when the task runs, since the widget may go away in between.
 * Many public methods are alternate names that forward to a few implementations, so behaviour
 * lives in those.
 */
package t3.utils.swt;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.widgets.StyledLabel;

/**
 * Small SWT helpers: disposal checks, running code on the UI thread, and a few widget builders.
 */
public final class ItemUtils {
	private ItemUtils() {
	}

	// ---- state ---------------------------------------------------------------------------------

	/** True for null and for a disposed widget. */
	public static boolean isDisposed(Widget widget) {
		// Null counts as disposed, so callers can pass a field that was never created without a
		// separate null check.
		return widget == null || widget.isDisposed();
	}

	public static boolean isNullOrDisposed(Widget widget) {
		return isDisposed(widget);
	}

	public static boolean isAlive(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isLive(Widget widget) {
		return !isDisposed(widget);
	}

	/** True for null, a disposed widget, or a viewer whose control is disposed. */
	public static boolean isInvalid(Object object) {
		// A non-null widget answers for itself; a null object matches neither instanceof and
		// reaches the last line, which returns true.
		if (object instanceof Widget) {
			return ((Widget) object).isDisposed();
		}
		if (object instanceof Viewer) {
			// For a viewer the control is what gets disposed; a null control also counts as
			// disposed here.
			return isDisposed(((Viewer) object).getControl());
		}
		// Any other non-null object is never invalid.
		return object == null;
	}

	public static boolean anyDisposed(Widget... widgets) {
		// Stops at the first null or disposed widget; an empty argument list gives false.
		for (Widget widget : widgets) {
			if (isDisposed(widget)) {
				return true;
			}
		}
		return false;
	}

	/** True for null, a disposed control, or one made invisible itself. */
	public static boolean isHidden(Control control) {
		// getVisible reports only the control's own flag, so a visible control inside a hidden
		// parent is not hidden here. isDisposed runs first, so getVisible is never called on null
		// or a disposed control.
		return isDisposed(control) || !control.getVisible();
	}

	// ---- UI thread -----------------------------------------------------------------------------

	/** The display of the current thread, else the default display. */
	public static Display getDisplay() {
		// getCurrent is null off the UI thread; getDefault then gives the default display instead.
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	private static boolean onUiThread(Display display) {
		// SWT allows widget access only from the display's own thread. This comparison chooses
		// between running a task directly and handing it to the display.
		return display.getThread() == Thread.currentThread();
	}

	public static void asyncExec(Runnable task) {
		asyncExec(getDisplay(), task);
	}

	public static void asyncExec(Display display, Runnable task) {
		// A null or disposed display drops the task without notice, for example during shutdown.
		if (display != null && !display.isDisposed()) {
			display.asyncExec(task);
		}
	}

	/** Runs the task later on the UI thread, if the viewer's control still exists then. */
	public static void asyncExec(Viewer viewer, Runnable task) {
		// getControl is called right away, so the viewer must not be null; the disposal check
		// itself happens in runLater.
		runLater(viewer.getControl(), task);
	}

	public static void runOnDisplay(Display display, Runnable task) {
		asyncExec(display, task);
	}

	public static void runInUiLater(Runnable task) {
		asyncExec(task);
	}

	/** Runs the task now on the UI thread, else waits for the UI thread to run it. */
	public static void runInUi(Runnable task) {
		Display display = getDisplay();
		// On the UI thread the task runs at once, inside the caller's own call.
		if (onUiThread(display)) {
			task.run();
		} else if (!display.isDisposed()) {
			display.syncExec(task);
		}
	}

	public static void runOnUi(Runnable task) {
		runInUi(task);
	}

	/** The supplier's answer, computed on the UI thread. */
	public static <T> T callInUi(Supplier<T> supplier) {
		Display display = getDisplay();
		if (onUiThread(display)) {
			return supplier.get();
		}
		// syncCall blocks the calling thread until the UI thread has computed the value, then
		// returns it.
		return display.syncCall(supplier::get);
	}

	/** Runs the task later on the UI thread, if the widget still exists then. */
	public static void runLater(Widget widget, Runnable task) {
		// Checked first so getDisplay is never called on null or on a disposed widget.
		if (isDisposed(widget)) {
			return;
		}
		widget.getDisplay().asyncExec(() -> {
			// Checked again inside the queued task, because the widget may be disposed between
			// queueing and running.
			if (!widget.isDisposed()) {
				task.run();
			}
		});
	}

	public static void runWhenReady(Widget widget, Runnable task) {
		runLater(widget, task);
	}

	public static void runInUiThread(Widget widget, Runnable task) {
		runLater(widget, task);
	}

	/** Runs the task while the widget (or the viewer's control) exists: now on the UI thread, else later. */
	public static void runIfNotDisposed(Object target, Runnable task) {
		// A viewer is reduced to its control, and any other target is cast to Widget. A null
		// target passes the cast and then does nothing.
		Widget widget = target instanceof Viewer ? ((Viewer) target).getControl() : (Widget) target;
		execIfAlive(widget, task);
	}

	/** Runs the task if the widget exists: now on the UI thread, else later on it. */
	public static void execIfAlive(Widget widget, Runnable task) {
		if (isDisposed(widget)) {
			return;
		}
		// Off the UI thread the task goes through runLater, which rechecks disposal when the task
		// finally runs.
		if (onUiThread(widget.getDisplay())) {
			task.run();
		} else {
			runLater(widget, task);
		}
	}

	/** Runs the task on the UI thread and waits for it, if the widget exists. */
	public static void syncExecIfAlive(Widget widget, Runnable task) {
		if (isDisposed(widget)) {
			return;
		}
		// The caller waits until the UI thread has run the task; the inner check covers disposal
		// while the task waited in the queue.
		widget.getDisplay().syncExec(() -> {
			if (!widget.isDisposed()) {
				task.run();
			}
		});
	}

	public static void busyExec(Display display, Runnable task) {
		// BusyIndicator shows the busy cursor while it runs the task on the calling thread.
		BusyIndicator.showWhile(display, task);
	}

	public static void runWithBusyIndicator(Control control, Runnable task) {
		BusyIndicator.showWhile(control.getDisplay(), task);
	}

	/** Runs the task; an exception is logged, not thrown. */
	public static void runMonitored(Runnable task) {
		try {
			// Only RuntimeException is caught, so Errors and their subclasses still propagate.
			task.run();
		} catch (RuntimeException e) {
			Logger.error(e, "Task failed");
		}
	}

	// ---- sizes ---------------------------------------------------------------------------------

	/** A size given for 96 dpi, in pixels of this display. */
	public static int scale(int size) {
		// Uses the horizontal dpi only, with float division and rounding. For example, 16 at 144
		// dpi gives 16 * 144 / 96 = 24, and at 96 dpi the size is unchanged.
		return Math.round(size * getDisplay().getDPI().x / 96f);
	}

	public static int toPixels(int size) {
		return scale(size);
	}

	/** A small offset given for 96 dpi, in pixels of this display. */
	public static int scaleOffset(int offset) {
		return scale(offset);
	}

	// ---- building ------------------------------------------------------------------------------

	public static <T> T create(Composite parent, Function<Composite, T> builder) {
		// Applies a builder, such as a method reference, to the parent in one expression.
		return builder.apply(parent);
	}

	public static Button createCheckButton(Composite parent) {
		return new Button(parent, SWT.CHECK);
	}

	/** A bordered tab folder filling its parent's grid cell. */
	public static ExtendedTabFolder createTabFolder(Composite parent) {
		ExtendedTabFolder folder = new ExtendedTabFolder(parent, true);
		// GridData is read only by a GridLayout, so this assumes the parent uses one.
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setupFolder(folder);
		return folder;
	}

	/** Tabs with the look used across the program: simple tabs, the selected one highlighted. */
	public static void setupFolder(CTabFolder folder) {
		folder.setSimple(true);
		// Tab selection gets the list background colour.
		folder.setSelectionBackground(folder.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
	}

	/** Children of a tab's content take its background. */
	public static void setupTab(Composite tab) {
		// With INHERIT_DEFAULT, children that have no background of their own show the tab's.
		tab.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	public static void applyDefaults(Composite composite) {
		composite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// layout(true, true) flushes cached sizes and lays out all descendants, not just this
		// composite.
		composite.layout(true, true);
	}

	/** A header panel: list background, inherited by its children. */
	public static void configureComposite(Composite composite) {
		composite.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// INHERIT_FORCE makes children take the panel's background even where they would draw a
		// default of their own.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/** A horizontal line across the composite's grid columns. */
	public static Label addSeparator(Composite parent) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Spans every grid column so the line fills a whole row; for example, 3 columns give a
		// span of 3. Under any other layout it spans 1.
		int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
		return line;
	}

	public static void addSeparator(ToolBar toolBar, int width) {
		// The width is in pixels; this plain separator item holds no control.
		new ToolItem(toolBar, SWT.SEPARATOR).setWidth(width);
	}

	/** A separator item holding a control (a line, or a blank), so the item has a control. */
	public static ToolItem addSeparatorItem(ToolBar toolBar, int width, boolean line) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		Label label = new Label(toolBar, line ? SWT.SEPARATOR | SWT.VERTICAL : SWT.NONE);
		// The label takes the item's width, so a blank label makes an empty gap and a separator
		// label draws a vertical line.
		item.setControl(label);
		item.setWidth(width);
		return item;
	}

	/** A wrapped note spanning the parent's columns. */
	public static Label addNote(Composite parent, String text, int width) {
		Label note = new Label(parent, SWT.WRAP);
		note.setText(text);
		int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1);
		// The width hint is the width the note wraps at when its size is computed.
		data.widthHint = width;
		note.setLayoutData(data);
		note.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		return note;
	}

	/** The tooltip on the control and its children; wrapped to about width pixels. */
	public static void setTooltip(Control control, String text, int width) {
		// Converts the pixel width to characters at about seven pixels each, with at least 20:
		// width 350 gives 50 columns, and width 70 gives 20.
		String wrapped = wrap(text, Math.max(20, width / 7));
		control.setToolTipText(wrapped);
		if (control instanceof Composite) {
			// Recurses with the unwrapped text; each child wraps it again in the same way.
			for (Control child : ((Composite) control).getChildren()) {
				setTooltip(child, text, width);
			}
		}
	}

	/**
	 * Greedy word wrap. Splitting on newlines with limit -1 keeps empty paragraphs, and words are
	 * split on single spaces. A word that would pass the limit starts a new line, and a word
	 * longer than the limit stands alone, unbroken. For example, at columns 10, "aaaa bbbb cccc"
	 * gives "aaaa bbbb\ncccc", because 9 + 4 > 10.
	 */
	private static String wrap(String text, int columns) {
		StringBuilder out = new StringBuilder();
		for (String paragraph : text.split("\n", -1)) {
			int lineLength = 0;
			for (String word : paragraph.split(" ")) {
				if (lineLength > 0 && lineLength + word.length() > columns) {
					out.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					out.append(' ');
					lineLength++;
				}
				out.append(word);
				lineLength += word.length();
			}
			// Every paragraph ends with a newline, and return removes the last one, so n
			// paragraphs give n - 1 separating newlines.
			out.append('\n');
		}
		// Drops the final newline. An empty text is one empty paragraph and gives "".
		return out.substring(0, out.length() - 1);
	}

	public static void setEnabledState(Widget widget, boolean enabled) {
		if (isDisposed(widget)) {
			return;
		}
		// Tool and menu items are not controls, so each kind needs its own setEnabled call; any
		// other widget is left alone.
		if (widget instanceof ToolItem) {
			((ToolItem) widget).setEnabled(enabled);
		} else if (widget instanceof MenuItem) {
			((MenuItem) widget).setEnabled(enabled);
		} else if (widget instanceof Control) {
			((Control) widget).setEnabled(enabled);
		}
	}

	/** Opens the menu below the tool item. */
	public static void showMenu(ToolItem item, Menu menu) {
		Rectangle bounds = item.getBounds();
		// The item's bounds are relative to the toolbar. toDisplay turns the item's bottom-left
		// corner into screen coordinates, which is what setLocation expects.
		Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
		menu.setLocation(location);
		menu.setVisible(true);
	}

	/** A context menu with "Copy", copying the control's text to the clipboard; returns the menu. */
	public static Menu createCopyMenu(Control control) {
		Menu menu = new Menu(control);
		MenuItem copy = new MenuItem(menu, SWT.PUSH);
		copy.setText("Copy");
		copy.addListener(SWT.Selection, e -> {
			String text = textOf(control);
			// A null text from an unsupported control, or an empty text, copies nothing.
			if (text != null && !text.isEmpty()) {
				Clipboard clipboard = new Clipboard(control.getDisplay());
				clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
				// A Clipboard holds native resources, so each copy creates one and disposes it
				// straight away.
				clipboard.dispose();
			}
		});
		// Replaces any menu the control had before.
		control.setMenu(menu);
		return menu;
	}

	private static String textOf(Control control) {
		if (control instanceof Text) {
			Text text = (Text) control;
			// A Text copies only its selection when there is one, and otherwise its whole text.
			return text.getSelectionCount() > 0 ? text.getSelectionText() : text.getText();
		}
		if (control instanceof StyledText) {
			return ((StyledText) control).getText();
		}
		if (control instanceof StyledLabel) {
			return ((StyledLabel) control).getText();
		}
		if (control instanceof Label) {
			return ((Label) control).getText();
		}
		// Any other control gives null, and the Copy item then does nothing.
		return null;
	}

	/** Clicking a link in the text opens it in the system browser. */
	public static void enableLinks(Link link) {
		link.addListener(SWT.Selection, e -> {
			// e.text is the target of the clicked link; an empty or missing target launches
			// nothing.
			if (e.text != null && !e.text.isEmpty()) {
				Program.launch(e.text);
			}
		});
	}

	public static void setupLink(Link link) {
		enableLinks(link);
	}

	// ---- tabs ----------------------------------------------------------------------------------

	/** The tab item showing the control or one of its ancestors; null if there is none. */
	public static CTabItem findTabItem(Control control) {
		// Walks up from the control through its ancestors. At each step, if the parent is a
		// CTabFolder, it looks for the item whose content is exactly that ancestor. The nearest
		// enclosing tab wins, so nested folders give the innermost tab. The walk stops at a
		// disposed control or at the top.
		for (Control c = control; c != null && !c.isDisposed(); c = c.getParent()) {
			Composite parent = c.getParent();
			if (parent instanceof CTabFolder) {
				for (CTabItem item : ((CTabFolder) parent).getItems()) {
					if (item.getControl() == c) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public static CTabItem tabItemOf(Control control) {
		return findTabItem(control);
	}

	/** Selects the tab holding the control. */
	public static void showTab(Control control) {
		CTabItem item = findTabItem(control);
		if (item != null) {
			item.getParent().setSelection(item);
		}
	}

	/** Removes the unsaved-changes marker ('*') in front of the text of the control's tab. */
	public static void clearMarkers(Control control) {
		Item item = findTabItem(control);
		// Removes one leading '*' per call, so "**x" becomes "*x".
		if (item != null && item.getText().startsWith("*")) {
			item.setText(item.getText().substring(1));
		}
	}

	// ---- painting ------------------------------------------------------------------------------

	/** Draws lines along the chosen edges of the control's client area. */
	public static void drawBorder(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		// A composite's client area excludes its trim; any other control uses its full size from
		// 0,0.
		Rectangle area = control instanceof Composite ? ((Composite) control).getClientArea()
				: new Rectangle(0, 0, control.getSize().x, control.getSize().y);
		Color old = gc.getForeground();
		gc.setForeground(color);
		// These are the last pixels inside the area: x 0 with width 100 gives x2 99.
		int x2 = area.x + area.width - 1;
		int y2 = area.y + area.height - 1;
		if (top) {
			gc.drawLine(area.x, area.y, x2, area.y);
		}
		if (bottom) {
			gc.drawLine(area.x, y2, x2, y2);
		}
		if (left) {
			gc.drawLine(area.x, area.y, area.x, y2);
		}
		if (right) {
			gc.drawLine(x2, area.y, x2, y2);
		}
		// Restores the GC's colour so the caller's later drawing is unaffected.
		gc.setForeground(old);
	}

	public static void drawFrame(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		drawBorder(gc, control, color, top, bottom, left, right);
	}

	/** Fills the control's area with its background colour. */
	public static void paintBackground(GC gc, Control control) {
		Point size = control.getSize();
		Color old = gc.getBackground();
		gc.setBackground(control.getBackground());
		gc.fillRectangle(0, 0, size.x, size.y);
		// The GC background is restored for the same reason.
		gc.setBackground(old);
	}
}
