/*
 * Exercises SharingApi, NotificationHub, the shared-folder and resource caches, LockManager and
 * ResourceSynchronizer against a local sharing server started by SharingServerStandIn. The tests
 * run as one of three users by calling as, which swaps the email in AppSettings. The recorder
 * handler appends every notification to received; poll clears that list and refills it for one
 * user. The server and these statics are shared across tests, so each test uses its own folder
 * names and drains notifications left by earlier tests before it relies on them.
 */
package t3.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.explorer.resources.LocalResourcesNode;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.SharedFolderNode;
import app.sharing.AccessRight;
import app.sharing.FolderShare;
import app.sharing.Invitee;
import app.sharing.LockManager;
import app.sharing.Message;
import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceSynchronizer;
import app.sharing.ResourceType;
import app.sharing.SharedFolder;
import app.sharing.SharedFolderCache;
import stubs.sharing.SharingServerStandIn;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.sharing.notifications.InvitationNotification;
import t3.sharing.notifications.InvitationResponseNotification;
import t3.sharing.notifications.Notification;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationHub;
import t3.sharing.notifications.SharingApi;
import t3.sharing.notifications.UserNotification;
import t3.utils.settings.AppSettings;
import t3.utils.sharing.ResourceSharePayloadD;

/**
 * Team sharing against the sharing server stand-in, two users taking turns (the email in
 * the settings). Team sharing is licensed: these tests start behind the licence gate.
 */
class TeamSharingTest {

	/**
	 * The three user emails that as switches between.
	 */
	static final String ANN = "ann@example.com", BOB = "bob@example.com", CID = "cid@example.com";

	@TempDir
	static Path home;
	static HttpServer server;
	/**
	 * Filled only by recorder and emptied by poll before each poll, so after a poll it holds just
	 * that poll's notifications.
	 */
	static final List<Notification> received = new ArrayList<>();
	static final NotificationHandler recorder = new NotificationHandler() {
		@Override
		public void onInvitationResponse(InvitationResponseNotification n) {
			received.add(n);
		}

		@Override
		public void onInvitation(InvitationNotification n) {
			received.add(n);
		}

		@Override
		public void onUser(UserNotification n) {
			received.add(n);
		}
	};

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		server = SharingServerStandIn.start(0);
		AppSettings.getInstance().setSharingServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		// Registered once before any test and removed in stop, so the hub does not keep calling
		// this class after the tests end.
		NotificationHub.INSTANCE.addEventHandler(recorder);
	}

	@AfterAll
	static void stop() {
		NotificationHub.INSTANCE.removeNotificationHandler(recorder);
		server.stop(0);
	}

	/**
	 * Marks SharedFolderCache outdated on every switch, because the email that folders are read
	 * for has changed.
	 */
	static void as(String email) {
		AppSettings.getInstance().setUserEmail(email);
		SharedFolderCache.INSTANCE.setCacheOutdated();
	}

	/**
	 * Always runs as ANN: gets the folder by name, then passes the member list to containsMember,
	 * which must return true. Later steps rely on each listed member other than ANN then seeing an
	 * invitation.
	 */
	static SharedFolder folder(String name, Invitee... members) {
		as(ANN);
		SharedFolder folder = SharingApi.findFolderByName(name).folder;
		assertTrue(SharingApi.containsMember(folder.getId().toHexString(), List.of(members)));
		return folder;
	}

	/**
	 * Builds a bookmark payload with a fresh id; filter is a JSON string, which tests read back as
	 * a Document.
	 */
	static ResourceSharePayloadD query(String name, String filter) {
		ResourceSharePayloadD q = new ResourceSharePayloadD(filter);
		q.assignNewId();
		q.setName(name);
		return q;
	}

	/** Received notifications of the type, after a poll as the user. */
	static <T> List<T> poll(String user, Class<T> type) {
		as(user);
		received.clear();
		assertTrue(NotificationHub.INSTANCE.poll());
		return received.stream().filter(type::isInstance).map(type::cast).toList();
	}

	@Test
	void createRenameAndSetMembers() {
		as(ANN);
		SharedFolder folder = SharingApi.findFolderByName("Team").folder;
		String id = folder.getId().toHexString();
		assertEquals(AccessRight.ADMIN, folder.getPermission());
		// The call with "Renamed" must come back with a folder carrying that name.
		assertEquals("Renamed", SharingApi.findFolderByPath(id, "Renamed").folder.getName());
		// A member list in which no one is ADMIN is refused.
		assertFalse(SharingApi.containsMember(id, List.of(new Invitee(ANN, AccessRight.READONLY))), "no administrator");
		assertTrue(SharingApi.containsMember(id, List.of(new Invitee(ANN, AccessRight.ADMIN), new Invitee(BOB, AccessRight.READWRITE))));
		List<Invitee> members = SharingApi.listInvitations(id);
		// Members are listed in the order given, and BOB is READWRITE but not yet accepted.
		assertEquals(List.of(ANN, BOB), members.stream().map(Invitee::getEmail).toList());
		assertEquals(AccessRight.READWRITE, members.get(1).getRight());
		assertFalse(members.get(1).isAccepted());
		// The list passed replaces the previous one: after a list with only ANN, just one
		// invitation remains.
		assertTrue(SharingApi.containsMember(id, List.of(new Invitee(ANN, AccessRight.ADMIN))), "Bob removed");
		assertEquals(1, SharingApi.listInvitations(id).size());
		as(BOB);
		// BOB is not a member, so looking the folder up as BOB yields null.
		assertNull(SharingApi.findFolderByPath(id, "Not his"));
		assertFalse(SharingApi.isFolderPending(id));
	}

	@Test
	void invitationAcceptedAndDeclined() {
		// Drains anything left for BOB by earlier tests, so the single invitation counted below is
		// this test's own.
		poll(BOB, Notification.class);
		folder("Invites", new Invitee(ANN, AccessRight.ADMIN), new Invitee(BOB, AccessRight.READONLY), new Invitee(CID, AccessRight.READONLY));
		List<InvitationResponseNotification> invitations = poll(BOB, InvitationResponseNotification.class);
		assertEquals(1, invitations.size());
		String invitationId = invitations.get(0).getInvitationId();
		FolderShare invitation = SharingApi.findSharedFolder(invitationId);
		assertEquals("Invites", invitation.getFolderName());
		assertEquals(ANN, invitation.getCreator());
		// On the same invitation id, the first isOwned call must return true and the second false.
		assertTrue(SharingApi.isOwned(invitationId));
		assertFalse(SharingApi.isOwned(invitationId), "already accepted");
		assertTrue(SharingApi.listFolders().stream().anyMatch(s -> s.folder.getName().equals("Invites")));

		as(CID);
		FolderShare declined = SharingApi.listPendingInvitations().get(0);
		// CID's pending invitation is taken through isReadOnly, after which CID has no folders and
		// no pending invitations.
		assertTrue(SharingApi.isReadOnly(declined.getObjectId().toHexString()));
		assertTrue(SharingApi.listFolders().isEmpty());
		assertTrue(SharingApi.listPendingInvitations().isEmpty());

		// ANN is told that BOB joined "Invites"; CID's refusal is not asserted here.
		List<InvitationNotification> joined = poll(ANN, InvitationNotification.class);
		assertTrue(joined.stream().anyMatch(n -> n.getInvited().equals(BOB) && n.getFolderName().equals("Invites")));
	}

	@Test
	void quickShareAcceptedAndDeclined() {
		// Drains ANN's old notifications, so exactly one UserNotification is counted at the end.
		poll(ANN, Notification.class);
		for (String name : List.of("Wanted", "Unwanted")) {
			Message message = new Message();
			message.setMetadata(new ResourceMetadata());
			message.setContent(query(name, "{\"age\": 42}"));
			message.setAddressees(List.of(BOB));
			assertTrue(SharingApi.isValid(message));
		}
		as(BOB);
		// The shares come back in the order sent: the first is "Wanted", as the notification check
		// below confirms.
		List<Message> shares = SharingApi.listQuickShares();
		assertEquals(2, shares.size());
		Message wanted = shares.get(0);
		assertEquals(ANN, wanted.getSender());
		assertEquals(ResourceType.BOOKMARK, wanted.getType());
		String id = wanted.getId().toHexString();
		Message accepted = SharingApi.findTeamById(id);
		// The JSON filter arrives parsed: "{\"age\": 42}" becomes Document("age", 42).
		assertEquals(new Document("age", 42), ((ResourceSharePayloadD) accepted.getContent()).getFilter());
		// After findTeamById the same id is no longer found, and after isTeamActive on the second
		// share the list is empty.
		assertNull(SharingApi.findTeam(id), "gone once accepted");
		assertTrue(SharingApi.isTeamActive(shares.get(1).getId().toHexString()));
		assertTrue(SharingApi.listQuickShares().isEmpty());
		assertFalse(SharingApi.isTeamActive(id));

		List<UserNotification> taken = poll(ANN, UserNotification.class);
		// Only the share taken through findTeamById notifies ANN, naming BOB and "Wanted".
		assertEquals(1, taken.size());
		assertEquals(BOB, taken.get(0).getUser());
		assertEquals("Wanted", taken.get(0).getResourceName());
	}

	@Test
	void myResourcesShowsLocalAndSharedQueries() {
		ResourceSharePayloadD local = query("Active users", "{\"active\": true}");
		// The query is saved locally first; the same object is then synced into the shared
		// "Queries" folder.
		assertTrue(BookmarkTarget.DOCUMENTS.saveNew(local));
		SharedFolder folder = folder("Queries", new Invitee(ANN, AccessRight.ADMIN), new Invitee(BOB, AccessRight.READONLY));
		new ResourceSynchronizer(ResourceType.BOOKMARK).syncContents(folder, List.of(local));

		LocalResourcesNode mine = new LocalResourcesNode();
		mine.loadChildren();
		assertTrue(mine.getBookmarkFolder().getChildren().stream().anyMatch(n -> n.getName().equals("Active users")));

		as(BOB);
		// BOB takes the invitation the same way as in invitationAcceptedAndDeclined.
		assertTrue(SharingApi.isOwned(SharingApi.listPendingInvitations().get(0).getObjectId().toHexString()));
		// Marked outdated again because as(BOB) marked it before the invitation was taken, and the
		// folder list has changed since.
		SharedFolderCache.INSTANCE.setCacheOutdated();
		SharedFolder shared = ((Collection<SharedFolder>) SharedFolderCache.INSTANCE.getSharedFolders()).stream()
				.filter(f -> f.getName().equals("Queries")).findFirst().orElseThrow();
		SharedFolderNode node = new SharedFolderNode(shared);
		node.loadChildren();
		// The bookmark folder's name carries the count of its children, here one.
		assertEquals("Shared queries (1)", node.getBookmarkFolder().getName());
		ResourceNode query = node.getBookmarkFolder().getChildren().iterator().next();
		assertEquals("Active users", query.getName());
		assertEquals(new Document("active", true), ((ResourceSharePayloadD) query.loadContent()).getFilter());
		assertEquals(AccessRight.READONLY, shared.getPermission());
	}

	@Test
	void locksAndSync() {
		SharedFolder folder = folder("Locks", new Invitee(ANN, AccessRight.ADMIN), new Invitee(BOB, AccessRight.READWRITE));
		String folderId = folder.getId().toHexString();
		as(BOB);
		assertTrue(SharingApi.isOwned(SharingApi.listPendingInvitations().get(0).getObjectId().toHexString()));

		as(ANN);
		ResourceSynchronizer sync = new ResourceSynchronizer(ResourceType.BOOKMARK);
		ResourceSharePayloadD local = query("Orders", "{\"total\": 1}");
		sync.syncContents(folder, List.of(local));
		assertEquals(1, folder.getResourceIds().size());
		String id = folder.getResourceIds().get(0);
		ResourceContainer shared = ResourceCache.INSTANCE.getResource(id);

		// While ANN holds the lock, resolveName as BOB yields null; after release it yields a
		// token that isPermitted accepts.
		assertTrue(LockManager.INSTANCE.tryAcquireLock(shared, false));
		as(BOB);
		assertNull(SharingApi.resolveName(folderId, id), "Ann holds the lock");
		as(ANN);
		LockManager.INSTANCE.releaseLock(shared);
		assertFalse(LockManager.INSTANCE.isLockOwned(id));
		as(BOB);
		String token = SharingApi.resolveName(folderId, id);
		assertNotNull(token);
		assertTrue(SharingApi.isPermitted(folderId, id, token));

		as(ANN);
		local.setPayload("{\"total\": 2}");
		// Syncing a changed payload raises the version from 1 to 2 and leaves the lock free.
		sync.syncContents(folder, List.of(local));
		ResourceContainer updated = SharingApi.findItem(folderId, id);
		assertEquals(2, updated.getVersion());
		assertEquals(new Document("total", 2), ((ResourceSharePayloadD) updated.getContent()).getFilter());
		assertFalse(LockManager.INSTANCE.isLockOwned(id), "released after the update");

		// Syncing an empty list removes the item from the shared folder.
		sync.syncContents(folder, List.of());
		assertNull(SharingApi.findItem(folderId, id));
	}
}
