/*
 * Opens the history and bookmark manager dialog on a one-entry SQL history, saves that entry as a
 * named query through Save as, then loads it through Load and checks that the load callback
 * received it and that the dialog closed. find() locates widgets by type and button label, and the
 * test is skipped when no SWT display exists.
 */
package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.query.HistoryProvider;
import t3.eldanex.gui.sqltab.SqlItem;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.bookmark.ui.HistoryBookmarkManagerDialog;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.bookmark.ui.TabKind;

/** From the history tab a query is saved as a saved query, and loading one hands it to the editor. */
class HistoryDialogTest {

	@TempDir
	Path home;

	/**
	 * Depth-first search: a control matches when it has the type and either text is null or it is
	 * a Button whose label, with & mnemonic markers removed, starts with text, so once a text is
	 * given only buttons can match.
	 */
	private static <T> T find(Control c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || (c instanceof Button b && b.getText().replace("&", "").startsWith(text))))
			return type.cast(c);
		if (c instanceof Composite comp)
			for (Control child : comp.getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	void saveFromHistoryAndLoad() {
		Display display;
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			Assumptions.abort("no display");
			return;
		}
		System.setProperty("eldanex.home", home.toString());
		BookmarkStore.reloadAll();
		// A mutable list, because the provider's remove and clear change it in place.
		List<QueryBookmark> history = new ArrayList<>(List.of(new SqlItem("SELECT * FROM people", Instant.now())));
		HistoryProvider provider = new HistoryProvider() {
			public List<QueryBookmark> getHistoryItems() {
				return history;
			}

			public void removeHistoryItems(List<? extends QueryBookmark> items) {
				history.removeAll(items);
			}

			public void clearHistory() {
				history.clear();
			}
		};
		List<QueryBookmark> loaded = new ArrayList<>();
		// The save action works on a copy given a fresh id and the name People, and adds that copy
		// to the default target.
		BiConsumer<Object, QueryBookmark> saveFromHistory = (action, item) -> {
			QueryBookmark copy = item.copy();
			copy.assignNewId();
			copy.setName("People");
			BookmarkTarget.DEFAULT.add(copy);
		};
		Shell shell = new Shell(display);
		try {
			HistoryBookmarkManagerDialog dialog = new HistoryBookmarkManagerDialog(shell, ManagerTab.SQL_TAB, TabKind.HISTORY,
					Optional.empty(), provider, BookmarkTarget.DEFAULT, (BiConsumer<QueryBookmark, Boolean>) (q, v) -> loaded.add(q),
					null, saveFromHistory, new ExpansionState());
			// Without blocking, open() returns at once and the test drives the dialog from this
			// thread.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Table table = find(dialog.getShell(), Table.class, null);
			assertEquals(1, table.getItemCount());
			table.setSelection(0);
			find(dialog.getShell(), Button.class, "Save as").notifyListeners(SWT.Selection, new Event());
			// The copy added through the default target must then be found by name among the SQL
			// queries.
			assertNotNull(BookmarkTarget.SQL_QUERIES.findByName("People", null));

			table.setSelection(0);
			find(dialog.getShell(), Button.class, "Load").notifyListeners(SWT.Selection, new Event());
			assertEquals(1, loaded.size());
			assertEquals("SELECT * FROM people", loaded.get(0).toString());
			// Loading closes the dialog, so its shell is gone or disposed.
			assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
		} finally {
			shell.dispose();
		}
	}
}
