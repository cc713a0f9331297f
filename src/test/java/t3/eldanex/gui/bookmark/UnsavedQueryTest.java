/*
 * Checks the unsaved-changes logic that QueryEditor provides, using a minimal Editor that only
 * records calls: opening a saved query starts clean, markDirty sets the modified flag and stars
 * the tab title, the state saved to StateStore restores into a new editor still dirty, and
 * setLoadedItem clears both. It needs an SWT display for the tab widgets and is skipped without
 * one.
 */
package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldanex.gui.InfoBarBase;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.state.StateStore;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/** An editor holding a loaded saved query knows when it has unsaved changes, also after a restart. */
class UnsavedQueryTest {

	@TempDir
	Path home;

	/** An editor without an info bar: it keeps what the state tells it. */
	static class Editor implements QueryEditor {
		final Shell shell;
		EditorState state;
		/**
		 * modified, shown and saves only record what the inherited QueryEditor code calls, for the
		 * test to read.
		 */
		boolean modified;
		QueryBookmark shown;
		int saves;

		Editor(Shell shell) {
			this.shell = shell;
		}

		@Override
		public EditorState getState() {
			return state;
		}

		@Override
		public InfoBarBase getModel() {
			// With a null model, the ClosableTab text is the only place the dirty star can show.
			return null;
		}

		@Override
		public void setModified(boolean modified) {
			this.modified = modified;
		}

		@Override
		public void setCurrentQuery(QueryBookmark bookmark) {
			shown = bookmark;
		}

		@Override
		public void setQueryName(String name) {
		}

		@Override
		public void saveQuery(QueryBookmark bookmark) {
			saves++;
		}

		@Override
		public Shell getShell() {
			return shell;
		}
	}

	@Test
	void unsavedChangesAreKnownAndRestored() {
		Display display;
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			Assumptions.abort("no display");
			return;
		}
		System.setProperty("eldanex.home", home.toString());
		BookmarkStore.reloadAll();
		ResourceSharePayloadD saved = new ResourceSharePayloadD("{\"status\": \"open\"}");
		saved.setName("Open orders");
		BookmarkTarget.DEFAULT.saveQuery(saved);

		Shell shell = new Shell(display);
		try {
			TabDocument folder = new TabDocument(shell, 0);
			ClosableTab item = new ClosableTab(folder, 0);
			item.setText("orders");
			Editor editor = new Editor(shell);
			// The state needs both the editor and the tab item, so it is attached after the editor
			// is built; the restored editor later gets its own state on the same item.
			editor.state = new EditorState(editor, item);

			editor.openQuery(saved, true);
			assertEquals(saved, editor.getCurrentQuery());
			assertFalse(editor.hasUnsavedChanges());
			assertTrue(editor.confirmSaveChanges()); // nothing to save: no prompt

			editor.getState().markDirty();
			assertTrue(editor.hasUnsavedChanges());
			assertTrue(editor.modified);
			// Dirty state appends * to the tab text, so orders becomes orders*.
			assertEquals("orders*", item.getText());

			StateStore store = StateStore.getInstance();
			editor.saveState(store);
			Editor restored = new Editor(shell);
			restored.state = new EditorState(restored, item);
			// Restoring from the same StateStore instance brings back the query id and the dirty
			// flag.
			restored.restoreState(store);
			assertEquals(saved.getId(), restored.getCurrentQuery().getId());
			assertTrue(restored.hasUnsavedChanges());

			// Marking the saved query as loaded clears the dirty flag and drops the star from the
			// title.
			restored.setLoadedItem(saved, true);
			assertFalse(restored.hasUnsavedChanges());
			assertEquals("orders", item.getText());
		} finally {
			shell.dispose();
		}
	}
}
