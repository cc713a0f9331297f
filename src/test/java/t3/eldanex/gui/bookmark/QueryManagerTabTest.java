/*
 * Drives the Query Manager tab through SWT. The first test checks that a team-mode tree content
 * provider asks for shared folders when built and that Manage Access removes a member on the
 * sharing server; the second saves a folder and query, then checks that the tree shows them,
 * follows a rename, duplicates, moves by drop and remembers expanded folders for a new tab. The
 * helpers flatten tree labels, drain the event queue and find controls and menu items, and both
 * tests are skipped without a display.
 */
package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.TreeNode;
import app.sharing.AccessRight;
import app.sharing.Invitee;
import app.sharing.SharedFolder;
import stubs.sharing.SharingServerStandIn;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.sharing.notifications.SharingApi;
import t3.utils.settings.AppSettings;
import t3.utils.sharing.ResourceSharePayloadD;

/** The Query Manager tab shows saved queries in their folders, follows changes, duplicates, drags and remembers open folders. */
class QueryManagerTabTest {

	@TempDir
	Path home;

	/**
	 * Collects labels depth-first, each parent before its children.
	 */
	private static List<String> names(TreeItem[] items, List<String> into) {
		for (TreeItem item : items) {
			into.add(item.getText());
			names(item.getItems(), into);
		}
		return into;
	}

	/**
	 * Twenty rounds of draining the queue, so work queued while handling an event, such as
	 * asyncExec runnables, still runs before the test goes on.
	 */
	private static void pump(Display display) {
		for (int i = 0; i < 20; i++)
			while (display.readAndDispatch()) {
			}
	}

	/**
	 * Returns the control itself if it matches, null if it does not and is no Composite, and
	 * otherwise the first match among its children, searched depth-first.
	 */
	private static Control find(Control control, Predicate<Control> wanted) {
		if (wanted.test(control) || !(control instanceof Composite))
			return wanted.test(control) ? control : null;
		return Arrays.stream(((Composite) control).getChildren()).map(c -> find(c, wanted)).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Matches the item text exactly, & mnemonic marker included, and throws when no item has that
	 * text.
	 */
	private static void click(Menu menu, String text) {
		Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
	}

	/** Team sharing in the Query Manager: the tree asks for the shared folders when built; Manage Access... removes a member on the server. */
	@Test
	void teamFoldersListedAndMemberRemoved() throws Exception {
		Display display;
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			Assumptions.abort("no display");
			return;
		}
		System.setProperty("eldanex.home", home.toString());
		HttpServer server = SharingServerStandIn.start(0);
		AppSettings.getInstance().setSharingServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		AppSettings.getInstance().setUserEmail("ann@example.com");
		Shell shell = new Shell(display);
		try {
			// team mode: the shared folders are added when the tree is built (they come with the licence)
			List<Boolean> asked = new ArrayList<>();
			// The anonymous subclass records every addSharedFolders call instead of fetching
			// folders; the assertion needs exactly one call, made during construction, with
			// forceExpand false.
			new BookmarkTreeContentProvider(new TreeViewer(shell), true, null, null, false) {
				@Override
				public void addSharedFolders(boolean forceExpand) {
					asked.add(forceExpand);
				}
			};
			assertEquals(List.of(false), asked);

			SharedFolder folder = SharingApi.findFolderByName("Team").folder;
			String id = folder.getId().toHexString();
			// Before anything is revoked, the folder has two members, the first an admin and the
			// second read-only.
			assertTrue(SharingApi.containsMember(id, List.of(new Invitee("ann@example.com", AccessRight.ADMIN), new Invitee("bob@example.com", AccessRight.READONLY))));
			BookmarkTab tab = BookmarkTab.create(shell);
			Menu menu = new Menu(shell, SWT.POP_UP);
			tab.controller.addMenuItems(menu, new SharedFolderNode(folder));
			List<Integer> widths = new ArrayList<>();
			// Queued before the menu click so that it runs while the wizard opened by that click
			// waits for input; it records sizes, selects the second member, fires Show so the
			// context menu fills its items, revokes, and always presses Finish so the wizard ends
			// even if a step fails.
			display.asyncExec(() -> {
				Shell wizard = Arrays.stream(display.getShells()).filter(s -> "Manage Folder Access".equals(s.getText())).findFirst().orElseThrow();
				try {
					Tree members = (Tree) find(wizard, Tree.class::isInstance);
					widths.addAll(List.of(members.getSize().x, wizard.getSize().x, members.getColumn(0).getWidth()));
					members.setSelection(members.getItem(1));
					members.getMenu().notifyListeners(SWT.Show, new Event());
					click(members.getMenu(), "&Revoke access");
				} finally {
					find(wizard, c -> Objects.equals(c.getData(), IDialogConstants.FINISH_ID)).notifyListeners(SWT.Selection, new Event());
				}
			});
			click(menu, "&Manage Access...");
			// After the wizard finishes, only the first member is still invited.
			assertEquals(List.of("ann@example.com"), SharingApi.listInvitations(id).stream().map(Invitee::getEmail).toList());
			// the member list fills the page, its name column four fifths of it
			assertTrue(widths.get(0) > widths.get(1) / 2 && widths.get(2) > widths.get(0) / 2, widths.toString());
		} finally {
			shell.dispose();
			server.stop(0);
		}
	}

	@Test
	void showsFollowsAndDuplicates() {
		Display display;
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			Assumptions.abort("no display");
			return;
		}
		System.setProperty("eldanex.home", home.toString());
		BookmarkStore.reloadAll();
		BookmarkFolder reports = new BookmarkFolder("Reports");
		BookmarkTarget.QUERY_FOLDERS.saveNew(reports);
		ResourceSharePayloadD query = new ResourceSharePayloadD("{\"active\": true}");
		query.setName("Active users");
		query.setFolderId(reports.getId());
		BookmarkTarget.DEFAULT.saveQuery(query);

		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		try {
			BookmarkTab tab = BookmarkTab.create(shell);
			shell.setSize(800, 600);
			shell.open();
			// Expanding, refreshing, pumping and expanding the viewer again makes the tree create
			// items for the folder's children, which names() can only read once they exist.
			tab.controller.expandAll(tab.controller.getContentProvider().getRootNode());
			tab.controller.getTree().getItems()[0].setExpanded(true);
			tab.controller.refreshTree(true);
			pump(display);
			tab.controller.treeViewer.expandAll();
			List<String> shown = names(tab.controller.getTree().getItems(), new ArrayList<>());
			assertTrue(shown.contains("Reports"), shown.toString());
			assertTrue(shown.contains("Active users"), shown.toString());

			// a change in the store reaches the tree
			QueryBookmark renamed = query.copy();
			renamed.setName("Users still active");
			// The rename happens only in the store; pumping lets the change reach the tree before
			// the labels are read again.
			BookmarkTarget.DOCUMENTS.replaceItem(query, (ResourceSharePayloadD) renamed);
			pump(display);
			tab.controller.treeViewer.expandAll();
			shown = names(tab.controller.getTree().getItems(), new ArrayList<>());
			assertTrue(shown.contains("Users still active"), shown.toString());

			// duplicate the selected query: a copy beside it
			tab.controller.selectItems(List.of(BookmarkTarget.DOCUMENTS.findById(query.getId())));
			assertEquals(1, tab.controller.getSelectedQueries().size());
			tab.controller.duplicateSelected();
			pump(display);
			// The duplicate gets the suffix (1) and stays in Reports, which now holds two queries.
			assertNotNull(BookmarkTarget.DOCUMENTS.findByName("Users still active (1)", reports.getId()));
			assertEquals(2, BookmarkTarget.DOCUMENTS.getChildItems(reports).size());

			// drag the copy onto another folder
			BookmarkFolder archive = new BookmarkFolder("Archive");
			BookmarkTarget.QUERY_FOLDERS.saveNew(archive);
			pump(display);
			tab.controller.refreshTree(true);
			TreeNode archiveNode = BookmarkTarget.findNode(archive.getId(), tab.controller.getTree());
			QueryBookmark copy = BookmarkTarget.DOCUMENTS.findByName("Users still active (1)", reports.getId());
			// moveInto takes the query id as a string and the target node; it must report success
			// and leave the copy with Archive's folder id.
			assertTrue(new TreeDropTarget(tab.controller, tab.controller.treeViewer).moveInto(copy.getId().toString(), archiveNode));
			assertEquals(archive.getId(), BookmarkTarget.DOCUMENTS.findById(copy.getId()).getFolderId());

			// the expanded folders are remembered for the next Query Manager
			tab.controller.onUserExpansion(archiveNode, true);
			// The second tab, built after the expansion of Archive was recorded, must show Archive
			// expanded.
			BookmarkTab second = BookmarkTab.create(shell);
			pump(display);
			assertTrue(second.controller.treeViewer.getExpandedState(BookmarkTarget.findNode(archive.getId(), second.controller.getTree())));
		} finally {
			shell.dispose();
		}
	}
}
