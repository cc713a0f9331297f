/*
 * Opens two tabs in a TabArea, disposes the shell and stops the state writer. It then builds a new
 * area in a new shell and restores it from the same folder. Only the tab whose content implements
 * ShellEventListener and returns a NoteState comes back, with its text, its title and its active
 * status. The owner set on the new area reaches the restored content as appWindow. Without a
 * display the test is skipped rather than failed.
 */
package t3.utils.widgets.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.state.RestoreContext;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateManager;
import t3.utils.state.TabState;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;

/** A tab open at exit is open again at the next start, with what its content saved. */
class TabAreaStateTest {

	public static final class NoteState extends TabState {
		public NoteState() {
		}
	}

	/** A content that saves its text; rebuilt by its (state, RestoreContext) constructor. */
	public static final class NoteTab extends Composite implements TabContent<Object>, ShellEventListener {
		final String text;
		Object appWindow;

		NoteTab(Composite parent, String text) {
			super(parent, SWT.NONE);
			this.text = text;
		}

		NoteTab(NoteState state, RestoreContext context) {
			// parent and appWindow both come from the restore context. The test expects appWindow
			// to equal the owner string set on the restored area.
			this((Composite) context.get("parent"), (String) state.get("text"));
			appWindow = context.get("appWindow");
		}

		@Override
		public TabState getState() {
			NoteState state = new NoteState();
			state.put("text", text);
			return state;
		}
	}

	/** A content that saves nothing: its tab is not reopened. */
	public static final class PlainTab extends Composite implements TabContent<Object> {
		PlainTab(Composite parent) {
			super(parent, SWT.NONE);
		}
	}

	/**
	 * Display.getDefault throws SWTError when no display can be opened and UnsatisfiedLinkError
	 * when SWT's native library cannot load. Both cases give null, so the test is skipped.
	 */
	private static Display display() {
		try {
			return Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			return null;
		}
	}

	@Test
	void tabsOpenAtExitReopenAtStart(@TempDir Path dir) {
		Display display = display();
		assumeTrue(display != null, "needs a display");

		StateManager.load(dir);
		StateManager.getWriter().start();
		Shell shell = new Shell(display);
		TabArea area = TabArea.create(shell, null);
		area.setOwner("main window");
		// Restoring before anything is saved leaves the area with no tabs.
		TabAreaState.restore(area, null);
		assertEquals(0, area.getTabs().length);

		TabDocument document = area.newDocument();
		ClosableTab plain = area.addTab(document);
		// PlainTab returns no state, so this tab is not expected back.
		plain.setControl(new PlainTab(document));
		ClosableTab note = area.addTab(document);
		note.setText("Note");
		note.setControl(new NoteTab(document, "hello"));
		// The note is made active, and the restored area is expected to activate it again.
		area.showTab(note);
		// The shell is disposed before the writer stops, and the note tab must still be saved.
		shell.dispose();
		StateManager.getWriter().stop();

		// the next start
		StateManager.load(dir);
		StateManager.getWriter().start();
		Shell next = new Shell(display);
		TabArea restoredArea = TabArea.create(next, null);
		restoredArea.setOwner("main window");
		// The owner is set before restore. The restored note is expected to receive it as
		// appWindow.
		TabAreaState.restore(restoredArea, null);
		ClosableTab[] tabs = restoredArea.getTabs();
		assertEquals(1, tabs.length);
		assertEquals("Note", tabs[0].getText());
		assertTrue(tabs[0].getContent() instanceof NoteTab);
		NoteTab restored = (NoteTab) tabs[0].getContent();
		assertEquals("hello", restored.text);
		assertEquals("main window", restored.appWindow);
		assertEquals(tabs[0], restoredArea.getActiveItem());
		next.dispose();
		StateManager.getWriter().stop();
	}
}
